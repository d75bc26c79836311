/*
 * Describes one available studio release: its identity, version, channel, notes and where to fetch
 * it.
 */
package com.aliyun.odps.studio.version;

public interface StudioVersionInfo {
    String getName();

    String getId();

    String getVersion();

    String getDescription();

    String getChangeNotes();

    String getChannel();

    String getRepositoryUrl();

    String getDownloadUrl();

    int getSizeInBytes();
}

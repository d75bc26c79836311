/*
 * Getter-only contract for a name, id, version, description, change notes, channel, repository and
 * download URLs, and a size in bytes.
 */
package com.aliyun.odps.studio.ide;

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

/*
 * Holds one PLUGIN entry read from a mirror repository; its package-private fields are assigned
 * directly by the SAX handler in StudioVersionChecker, and its getters return them unchanged,
 * except getChannel.
 */
package com.aliyun.odps.studio.intellij.version;

public class StudioVersionInfo implements com.aliyun.odps.studio.version.StudioVersionInfo {
    String name;
    String id;
    String version;
    String description;
    String changeNotes;
    String channel;
    String repositoryUrl;
    String downloadUrl;
    /**
     * Set to -1 when the size attribute or size element could not be parsed as an int, a missing
     * attribute included.
     */
    int sizeInBytes;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getChangeNotes() {
        return changeNotes;
    }

    @Override
    public String getChannel() {
        // Falls back to "release" when neither a channel attribute nor a channel element was read.
        return channel == null ? "release" : channel;
    }

    @Override
    public String getRepositoryUrl() {
        return repositoryUrl;
    }

    @Override
    public String getDownloadUrl() {
        return downloadUrl;
    }

    @Override
    public int getSizeInBytes() {
        return sizeInBytes;
    }
}

package com.aliyun.odps.studio.integration.base.entity;

import com.aliyun.odps.studio.integration.base.service.BaseSyncService;

import java.io.Serializable;

/**
 * One folder of a sync tree: the path of its parent folder and its name. A root folder stands for a
 * sync type and is named by its folder name.
 */
public class BaseChildFolder implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Parts are joined with "/" on every operating system, not with File.separator.
     */
    private static final String FILE_SEPARATOR = "/";

    private String folderPath;
    private String folderName;
    private BaseSyncService.SyncType syncType;

    /**
     * Leaves every field null, so getAbsolutePath gives null until a name is set.
     */
    public BaseChildFolder() {
    }

    public BaseChildFolder(BaseSyncService.SyncType syncType) {
        this.syncType = syncType;
        // A root has no folder path, so its absolute path is just the sync type's folder name.
        this.folderName = syncType.getFolderName();
    }

    /**
     * The parent folder's path joined with this folder's name; a root folder's path is its name.
     */
    public String getAbsolutePath() {
        if (folderPath == null || folderPath.isEmpty()) {
            return folderName;
        }
        // A trailing "/" on the parent is not doubled: parent "a/" or "a" with name "b" both give
        // "a/b".
        return folderPath.endsWith(FILE_SEPARATOR) ? folderPath + folderName : folderPath + FILE_SEPARATOR + folderName;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public BaseSyncService.SyncType getSyncType() {
        return syncType;
    }

    public void setSyncType(BaseSyncService.SyncType syncType) {
        this.syncType = syncType;
    }

    @Override
    public String toString() {
        // The name alone, not the path.
        return folderName;
    }
}

/*
 * Serializable holder for one folder listing: the folder's path plus its child folders and child
 * files, with a single call that stamps a sync type onto every child.
 */
package com.aliyun.odps.studio.integration.base.entity;

import com.aliyun.odps.studio.integration.base.service.BaseSyncService;

import java.io.Serializable;
import java.util.List;

public class BaseFolderEntity implements Serializable {

    private static final long  serialVersionUID = 1L;
    private              String currentFolderPath;
    private List<BaseChildFolder> childFolders;
    private List<ChildFile>       childFiles;

    /**
     * Hands the same sync type to each child folder and then each child file, in list order. Both
     * lists must already be set, since a null list throws NullPointerException here.
     */
    public void setSyncType(BaseSyncService.SyncType syncType) {
        childFolders.stream().forEach(t -> t.setSyncType(syncType));
        childFiles.stream().forEach(t -> t.setSyncType(syncType));
    }


    public String getCurrentFolderPath() {
        return currentFolderPath;
    }

    public void setCurrentFolderPath(String currentFolderPath) {
        this.currentFolderPath = currentFolderPath;
    }

    public List<BaseChildFolder> getChildFolders() {
        return childFolders;
    }

    public void setChildFolders(List<BaseChildFolder> childFolders) {
        this.childFolders = childFolders;
    }

    public List<ChildFile> getChildFiles() {
        return childFiles;
    }

    public void setChildFiles(List<ChildFile> childFiles) {
        this.childFiles = childFiles;
    }
}

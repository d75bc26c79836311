/*
 * Plain mutable record of where a node was saved: its node type, target folder and file, account
 * and project identifiers, and sync type.
 */
package com.aliyun.odps.studio.integration.base.entity;

import com.aliyun.odps.studio.integration.base.service.BaseSyncService;

/**
 * Unlike BaseFolderEntity, BaseNodeEntity and ChildFile, it does not implement Serializable. Every
 * field starts as null and changes only through its setter.
 */
public class BaseSavedRecord {
    private NodeType nodeType;
    private String targetFolder;
    private String targetFile;
    /**
     * Holds the account as text exactly as given; nothing here resolves it to an account object.
     */
    private String accessAkAccount;
    private String baseProjectID;
    private BaseSyncService.SyncType syncType;

    public NodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(NodeType nodeType) {
        this.nodeType = nodeType;
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public void setTargetFolder(String targetFolder) {
        this.targetFolder = targetFolder;
    }

    public String getTargetFile() {
        return targetFile;
    }

    public void setTargetFile(String targetFile) {
        this.targetFile = targetFile;
    }

    public String getAccessAkAccount() {
        return accessAkAccount;
    }

    public void setAccessAkAccount(String accessAkAccount) {
        this.accessAkAccount = accessAkAccount;
    }

    public String getBaseProjectID() {
        return baseProjectID;
    }

    public void setBaseProjectID(String baseProjectID) {
        this.baseProjectID = baseProjectID;
    }

    public BaseSyncService.SyncType getSyncType() {
        return syncType;
    }

    public void setSyncType(BaseSyncService.SyncType syncType) {
        this.syncType = syncType;
    }
}

/*
 * One sync project that turns node and folder operations into calls on its BaseSyncService,
 * passing its own projectId as the first argument on each call. The constructor does not set
 * projectId, so setProjectId must run before any operation. The two check methods wrap the detail
 * and listing calls and turn any failure or null result into false.
 */
package com.aliyun.odps.studio.integration.base.entity;

import com.aliyun.odps.studio.account.OdpsAkAccount;
import com.aliyun.odps.studio.component.model.NotNull;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;

import java.util.List;

public class BaseSyncProject {

    private String projectId;
    private String displayName;
    private Long   appId;
    private String endpoint;

    private List<OdpsProject> odpsProjectList;


    private OdpsAkAccount      baseAccount;
    private BaseSyncService baseSyncService;

    /**
     * Stores only the account and service; display name, app id, endpoint and project list stay
     * null until their setters run.
     */
    public BaseSyncProject(OdpsAkAccount baseAccount, BaseSyncService syncService) {
        this.baseAccount = baseAccount;
        this.baseSyncService = syncService;
    }


    public void createNode(@NotNull String fileFolder, @NotNull String fileName,
                           BaseSyncService.SyncType syncType, NodeType nodeType,
                           @NotNull String codeContent) throws Exception {
        baseSyncService.createNode(projectId, fileFolder, fileName, codeContent,syncType, nodeType);
    }


    /**
     * Acquires the file lock first and only then sends the update. If acquiring the lock throws,
     * the update is never sent.
     */
    public void updateNode(@NotNull String fileFolder, @NotNull String fileName,
                           BaseSyncService.SyncType syncType, NodeType nodeType,
                           @NotNull String codeContent)
            throws Exception {
        baseSyncService.acquireFileLock(projectId, fileFolder, fileName,syncType);

        baseSyncService.updateNode(projectId, fileFolder, fileName, syncType, nodeType,codeContent);

    }

    public BaseFolderEntity listTargetFolder(String folderPath,
                                             BaseSyncService.SyncType syncType) throws Exception {
        return baseSyncService.listTargetFolders(projectId, folderPath,syncType);
    }


    /**
     * Function and resource types are replaced by null before the service call, so for them the
     * lookup is made without a node type. nodeType itself must not be null, or the check throws
     * NullPointerException.
     */
    public BaseNodeEntity getNodeDetail(String fileFolderPath, String fileName,
                                        BaseSyncService.SyncType  SyncType,NodeType nodeType) throws Exception {
        if (nodeType.isFunction() || nodeType.isResource()) {
            nodeType = null;
        }
        return baseSyncService.getNodeDetail(projectId, fileFolderPath, fileName, SyncType,nodeType);
    }


    /**
     * A blank folder or file name returns false without calling the service. Otherwise true means
     * the detail lookup returned an entity, and any exception, including one from a null nodeType,
     * is swallowed as false.
     */
    public boolean checkTargetFile(String fileFolder, String fileName,
                                   BaseSyncService.SyncType  syncType, NodeType nodeType) {
        if (StringUtil.isBlank(fileFolder) || StringUtil.isBlank(fileName)) {
            return false;
        }
        try {
            BaseNodeEntity baseNodeEntity = getNodeDetail(fileFolder, fileName, syncType,nodeType);
            return baseNodeEntity != null;
        } catch (Exception e) {
            //ignore
        }
        return false;
    }

    /**
     * Unlike checkTargetFile there is no blank check, so a blank path still reaches the service. A
     * null listing or any exception gives false.
     */
    public boolean checkTargetFolder(String folderPath, BaseSyncService.SyncType  syncType) {
        try {
            BaseFolderEntity folderEntity = listTargetFolder(folderPath,syncType);
            if (folderEntity != null) {
                return true;
            }
        } catch (Exception e) {
            //ignore
        }
        return false;
    }

    /**
     * Returns displayName, which is null until setDisplayName runs.
     */
    @Override
    public String toString() {
        return displayName;
    }


    public String getProjectId() {
        return projectId;
    }

    public OdpsAkAccount getBaseAccount() {
        return baseAccount;
    }


    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setBaseAccount(OdpsAkAccount baseAccount) {
        this.baseAccount = baseAccount;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public List<OdpsProject> getOdpsProjectList() {
        return odpsProjectList;
    }

    public void setOdpsProjectList(List<OdpsProject> odpsProjectList) {
        this.odpsProjectList = odpsProjectList;
    }

    public BaseSyncService getBaseSyncService() {
        return baseSyncService;
    }

    public void setBaseSyncService(BaseSyncService baseSyncService) {
        this.baseSyncService = baseSyncService;
    }
}

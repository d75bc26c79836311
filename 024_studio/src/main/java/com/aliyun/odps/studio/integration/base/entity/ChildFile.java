/*
 * Serializable record for one file in a synced folder tree, with display helpers for a Swing tree:
 * toString shows the file name and getIcon picks an icon from fileType. Its folder path may begin
 * with the sync type's folder name. getFileFolderPathWithoutSyncType strips that leading segment,
 * while getAbsolutePath joins the full folder path with the file name.
 */
package com.aliyun.odps.studio.integration.base.entity;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.aliyun.odps.studio.project.api.Iconable;

import java.io.Serializable;

import javax.swing.Icon;

public class ChildFile implements Serializable, Iconable {

    private static final long   serialVersionUID = 1L;
    /**
     * Separator used both to join paths and, as the regex passed to split, to cut them into
     * segments.
     */
    private static final String FILE_SEPARATOR   = "/";

    private Long    appId;
    //目录路径包含同步类型登信息
    private String  fileFolderPath;
    private String  fileName;
    private Long    fileType;
    private String  fileDesc;
    private Long    cloudUuid;
    private Long    currentVersion;
    private String  owner;
    private String  ownerName;
    private String  lastEditUser;
    private String  lastEditUserName;
    private String  lastEditTime;
    private String  fileLockUser;
    private String  fileLockUserName;
    private Integer fileLockStatus;
    private Integer fileDelete;
    private Integer commitStatus;
    private String  originResourceName;
    private String  ttContent;
    private Integer isAutoParse;
    private String  content;

    /**
     * Read by getFileFolderPathWithoutSyncType, which throws NullPointerException if this is null
     * and the path has at least one segment.
     */
    private BaseSyncService.SyncType syncType;


    /**
     * 整合父文件路径返回最终的文件路径
     */
    public String getAbsolutePath() {
        // Adds a separator only when the folder path lacks one, so 'a/b' and 'a/b/' with file
        // 'x.sql' both give 'a/b/x.sql'. A null fileFolderPath throws NullPointerException, and a
        // null fileName is appended as the text null.
        String absolutePath = fileFolderPath;
        if (!fileFolderPath.endsWith(FILE_SEPARATOR)) {
            absolutePath = absolutePath + FILE_SEPARATOR;
        }
        absolutePath = absolutePath + fileName;
        return absolutePath;
    }


    @Override
    public String toString() {
        return getFileName();
    }


    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String getFileFolderPath() {
        return fileFolderPath;
    }

    public void setFileFolderPath(String fileFolderPath) {
        this.fileFolderPath = fileFolderPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getFileType() {
        return fileType;
    }

    public void setFileType(Long fileType) {
        this.fileType = fileType;
    }

    public String getFileDesc() {
        return fileDesc;
    }

    public void setFileDesc(String fileDesc) {
        this.fileDesc = fileDesc;
    }

    public Long getCloudUuid() {
        return cloudUuid;
    }

    public void setCloudUuid(Long cloudUuid) {
        this.cloudUuid = cloudUuid;
    }

    public Long getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(Long currentVersion) {
        this.currentVersion = currentVersion;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getLastEditUser() {
        return lastEditUser;
    }

    public void setLastEditUser(String lastEditUser) {
        this.lastEditUser = lastEditUser;
    }

    public String getLastEditUserName() {
        return lastEditUserName;
    }

    public void setLastEditUserName(String lastEditUserName) {
        this.lastEditUserName = lastEditUserName;
    }

    public String getLastEditTime() {
        return lastEditTime;
    }

    public void setLastEditTime(String lastEditTime) {
        this.lastEditTime = lastEditTime;
    }

    public String getFileLockUser() {
        return fileLockUser;
    }

    public void setFileLockUser(String fileLockUser) {
        this.fileLockUser = fileLockUser;
    }

    public String getFileLockUserName() {
        return fileLockUserName;
    }

    public void setFileLockUserName(String fileLockUserName) {
        this.fileLockUserName = fileLockUserName;
    }

    public Integer getFileLockStatus() {
        return fileLockStatus;
    }

    public void setFileLockStatus(Integer fileLockStatus) {
        this.fileLockStatus = fileLockStatus;
    }

    public Integer getFileDelete() {
        return fileDelete;
    }

    public void setFileDelete(Integer fileDelete) {
        this.fileDelete = fileDelete;
    }

    public Integer getCommitStatus() {
        return commitStatus;
    }

    public void setCommitStatus(Integer commitStatus) {
        this.commitStatus = commitStatus;
    }

    public String getOriginResourceName() {
        return originResourceName;
    }

    public void setOriginResourceName(String originResourceName) {
        this.originResourceName = originResourceName;
    }

    public String getTtContent() {
        return ttContent;
    }

    public void setTtContent(String ttContent) {
        this.ttContent = ttContent;
    }

    public Integer getIsAutoParse() {
        return isAutoParse;
    }

    public void setIsAutoParse(Integer isAutoParse) {
        this.isAutoParse = isAutoParse;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public Icon getIcon() {
        // When NodeType has no match for fileType, the default studio icon is used.
        NodeType nodeType = NodeType.getNodeTypeById(fileType);
        if (nodeType != null) {
            return nodeType.getIcon();
        }
        return StudioManager.icons().DEFAULT_ICON();
    }

    public void setSyncType(BaseSyncService.SyncType syncType) {
        this.syncType = syncType;
    }


    public BaseSyncService.SyncType getSyncType() {
        return syncType;
    }

    public String getFileFolderPathWithoutSyncType() {
        // A null path yields an empty string rather than an exception.
        if(fileFolderPath == null) return "";
        // split drops trailing empty segments: 'etl/' gives one segment, '/' gives none, and ''
        // gives one empty segment.
        String[] splitNames = fileFolderPath.split(FILE_SEPARATOR);
        if (splitNames == null || splitNames.length == 0) {
            return "";
        }
        // A path that is only the sync type's folder name maps to an empty string.
        if(splitNames[0].equals(syncType.getFolderName()) && splitNames.length ==1) return "";
        // With two or more segments, the first is dropped whatever it is. For example,
        // 'root/etl/daily' finds 'etl' at index 5 and returns 'etl/daily', and '/a/b' returns
        // 'a/b'.
        if (splitNames.length != 1) {
            return fileFolderPath.substring(fileFolderPath.indexOf(splitNames[1]), fileFolderPath.length());
        }
        // A single segment that is not the sync folder name, such as 'etl/', comes back unchanged
        // with its trailing slash.
        return fileFolderPath;
    }
}

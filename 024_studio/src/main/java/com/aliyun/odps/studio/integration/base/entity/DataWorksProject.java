/*
 * Plain mutable holder for a project's numeric ids and its name, description, identifier and owner
 * id text.
 */
package com.aliyun.odps.studio.integration.base.entity;

public class DataWorksProject {

    /**
     * projectId and tenantId are primitive longs, so an unset value reads as 0 rather than null,
     * unlike the String fields.
     */
    private long   projectId;
    private long   tenantId;
    private String projectName;
    private String projectDesc;
    /**
     * Identifier and name are kept as separate fields; nothing here links or checks them.
     */
    private String projectIdentifier;
    private String projectOwnerBaseId;

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectDesc() {
        return projectDesc;
    }

    public void setProjectDesc(String projectDesc) {
        this.projectDesc = projectDesc;
    }

    public String getProjectIdentifier() {
        return projectIdentifier;
    }

    public void setProjectIdentifier(String projectIdentifier) {
        this.projectIdentifier = projectIdentifier;
    }

    public String getProjectOwnerBaseId() {
        return projectOwnerBaseId;
    }

    public void setProjectOwnerBaseId(String projectOwnerBaseId) {
        this.projectOwnerBaseId = projectOwnerBaseId;
    }
}

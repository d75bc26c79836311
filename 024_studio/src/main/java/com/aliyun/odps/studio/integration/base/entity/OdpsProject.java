/*
 * Mutable holder for a project's name, endpoint and environment type, read and written through
 * plain accessors. Each field is null until its setter is called.
 */
package com.aliyun.odps.studio.integration.base.entity;

public class OdpsProject {
    private String projectName;
    private String endpoint;
    private String envType;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getEnvType() {
        return envType;
    }

    public void setEnvType(String envType) {
        this.envType = envType;
    }
}

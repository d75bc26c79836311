/*
 * Plain holder with a getter and setter for each field; every field starts null and nothing here
 * checks it.
 */
package com.aliyun.odps.studio.integration.base.entity;

/**
 * A workspace project as the workspace service lists it: its id, identifier and name.
 */
public class BaseProjectEntity {
    /**
     * This is a boxed Long, so an unset id stays null rather than zero, and unboxing it to a long
     * would throw.
     */
    private Long projectId;
    private String projectIdentifier;
    private String projectName;

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getProjectIdentifier() {
        return projectIdentifier;
    }

    public void setProjectIdentifier(String projectIdentifier) {
        this.projectIdentifier = projectIdentifier;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
}

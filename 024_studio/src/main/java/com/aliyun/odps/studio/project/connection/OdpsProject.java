/*
 * Wraps one project name, set at construction and read back through its getter.
 */
package com.aliyun.odps.studio.project.connection;

public class OdpsProject {

    private final String projectName;

    public OdpsProject(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectName() {
        return projectName;
    }
}

/*
 * A plain mutable record of one SQL run, with a getter and setter per field and no checks, so any
 * field may stay null (or 0 for id) and any value is accepted. It refers to the project it ran in
 * only through the endpoint and project-name strings, from which getServiceProject builds a
 * project object on demand.
 */
package com.aliyun.odps.studio.intellij.script.history;

import com.aliyun.odps.studio.project.odps.ServiceProject;

import java.util.Date;

/**
 * One recorded SQL run: the job instance, where it ran, when, its status name and the script it came
 * from.
 */
public class SqlHistory {
    /**
     * Zero until set; nothing in this class assigns it.
     */
    private long id;
    private String instanceId;
    private String endpoint;
    private String projectName;
    /**
     * The Date objects are stored and returned as given, not copied, so changing a returned Date
     * changes this record too.
     */
    private Date startTime;
    private Date endTime;
    private String sql;
    /**
     * Kept as free text rather than a status type, so any string is accepted.
     */
    private String status;
    private String fileName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /** The project the SQL ran in, by its endpoint and name. */
    public ServiceProject getServiceProject() {
        // Built anew on each call from the current endpoint and project name, so it always
        // reflects the latest setter calls.
        return new ServiceProject(endpoint, projectName);
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}

/*
 * Bean for the one node a DDL statement's graph shows. It is filled field by field through setters
 * and read back by getters, with no validation or derived values. The ids and texts start null
 * until set.
 */
package com.aliyun.odps.studio.job.graph.model;

/**
 * The single node of a DDL statement's graph: its id, detail text, script, status and times in milliseconds.
 */
public class DdlNode {
    private String id;
    private String ddlDetailInfo;
    private String ddlScript;
    private String taskStatus;
    /**
     * Primitive longs, so an unset start or end reads as 0, not null. A duration computed as
     * endTime minus startTime is only meaningful once both have been set.
     */
    private long startTime;
    private long endTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDdlDetailInfo() {
        return ddlDetailInfo;
    }

    public void setDdlDetailInfo(String ddlDetailInfo) {
        this.ddlDetailInfo = ddlDetailInfo;
    }

    public String getDdlScript() {
        return ddlScript;
    }

    public void setDdlScript(String ddlScript) {
        this.ddlScript = ddlScript;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}

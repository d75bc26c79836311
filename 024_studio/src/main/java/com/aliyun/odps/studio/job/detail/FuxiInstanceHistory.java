/*
 * Mutable record of one past run, keyed by a log id given at construction. Every other field
 * starts null and is filled through its setter. Because the start and end times are boxed Longs, a
 * run with an unknown time reads back null rather than 0.
 */
package com.aliyun.odps.studio.job.detail;

/**
 * One earlier run of a task instance: its log id, where it ran, its status, times in seconds and error.
 */
public class FuxiInstanceHistory {
    private String logId;
    private String ipPath;
    private String status;
    /**
     * Long rather than long, so callers must null-check before doing arithmetic such as end minus
     * start.
     */
    private Long startTime;
    private Long endTime;
    private String error;

    /**
     * Only the log id is required here. The log id can still be replaced later through setLogId.
     */
    public FuxiInstanceHistory(String logId) {
        this.logId = logId;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public String getIpPath() {
        return ipPath;
    }

    public void setIpPath(String ipPath) {
        this.ipPath = ipPath;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}

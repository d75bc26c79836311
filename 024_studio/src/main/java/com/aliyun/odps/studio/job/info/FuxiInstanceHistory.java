/*
 * History entry like the detail package's version but without a log id. It is built with the
 * no-argument constructor and filled through setters. All fields start null.
 */
package com.aliyun.odps.studio.job.info;

/**
 * One earlier run of a task instance: where it ran, its status, times in seconds and error.
 */
public class FuxiInstanceHistory {
    private String ipPath;
    private String status;
    /**
     * Boxed Longs let an unknown start or end stay null. Compute a duration only after checking
     * both.
     */
    private Long startTime;
    private Long endTime;
    private String error;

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

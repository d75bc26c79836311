/*
 * Records one earlier attempt of an instance from an offline logview file: its log id, start and
 * end in milliseconds, status and error text, all null until set. FuxiInstanceModel keeps a list
 * of these as its history.
 */
package com.aliyun.odps.studio.job.logview.detail;

/**
 * An earlier run of an instance in an offline logview file.
 */
public class FuxiInstanceHistoryModel {
    /**
     * Identifies this attempt's own log, separate from the logId of the FuxiInstanceModel that
     * holds it.
     */
    private String logId;
    private Long startTime;
    private Long endTime;
    private String status;
    /**
     * Error text of the attempt; null when none was set.
     */
    private String error;

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}

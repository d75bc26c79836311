/*
 * Holds one instance of a task as read from an offline logview file: ids, times, status, progress,
 * input and output volumes, earlier attempts and counters. FuxiTaskModel lists these both in order
 * and grouped by type, and each one holds its own list of FuxiInstanceHistoryModel attempts. Every
 * field is a boxed value or a reference and starts as null, so readers must check before unboxing.
 */
package com.aliyun.odps.studio.job.logview.detail;

import java.util.List;

/**
 * An instance of a task in an offline logview file.
 */
public class FuxiInstanceModel {
    private String id;
    private String logId;
    private Long startTime;
    private Long endTime;
    private String status;
    /**
     * Progress is kept as text, unlike the numeric counts below.
     */
    private String progress;
    /**
     * Byte and record counts are Long, so a missing value stays null instead of reading as 0.
     */
    private Long inputBytes;
    private Long outputBytes;
    private Long inputRecords;
    private Long outputRecords;
    /**
     * Earlier attempts of this instance; the list reference is stored and returned as is.
     */
    private List<FuxiInstanceHistoryModel> history;
    /**
     * Counters are kept as one unparsed string.
     */
    private String gblCounter;
    /**
     * Boxed like the times, so it stays null until set.
     */
    private Long latency;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public Long getInputBytes() {
        return inputBytes;
    }

    public void setInputBytes(Long inputBytes) {
        this.inputBytes = inputBytes;
    }

    public Long getOutputBytes() {
        return outputBytes;
    }

    public void setOutputBytes(Long outputBytes) {
        this.outputBytes = outputBytes;
    }

    public Long getInputRecords() {
        return inputRecords;
    }

    public void setInputRecords(Long inputRecords) {
        this.inputRecords = inputRecords;
    }

    public Long getOutputRecords() {
        return outputRecords;
    }

    public void setOutputRecords(Long outputRecords) {
        this.outputRecords = outputRecords;
    }

    public List<FuxiInstanceHistoryModel> getHistory() {
        return history;
    }

    public void setHistory(List<FuxiInstanceHistoryModel> history) {
        this.history = history;
    }

    public String getGblCounter() {
        return gblCounter;
    }

    public void setGblCounter(String gblCounter) {
        this.gblCounter = gblCounter;
    }

    public Long getLatency() {
        return latency;
    }

    public void setLatency(Long latency) {
        this.latency = latency;
    }
}

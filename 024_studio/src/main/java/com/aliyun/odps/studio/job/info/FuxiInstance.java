/*
 * Holds one fuxi instance's identity, timing, status, progress percentage, input and output byte
 * and record counts, its attempt history, a counter string, and a few extra fields. The JSONField
 * annotations adapt the bean to fastjson: they rename the snake_case count keys and keep logId
 * from being read from JSON. The status arrives as a String and is converted into the nested
 * Status enum.
 */
package com.aliyun.odps.studio.job.info;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * Fuxi Instance
 */
@SuppressWarnings("unused")
public class FuxiInstance {
    public static class FuxiInstanceStatus {
        public enum Status {
            WAITING,
            READY,
            RUNNING,
            SUCCESS,
            TERMINATED,
            FAILED,
            INTERRUPTED,
            DEAD,
            INTERRUPTING
        }

        public static Status getStatus(String status) {
            // The input is upper-cased before the enum lookup, so "running" yields RUNNING. A null
            // input returns null, and a name outside the enum makes valueOf throw
            // IllegalArgumentException.
            return status != null ? Status.valueOf(status.toUpperCase()) : null;
        }
    }

    private String id;
    /**
     * Deserialization is turned off for logId, so it is never filled from incoming JSON and has to
     * be set through setLogId. Serialization is still on, so the value still appears in serialized
     * output.
     */
    @JSONField(deserialize = false)
    private String logId;
    private Long startTime;
    private Long endTime;
    private FuxiInstanceStatus.Status status;
    private Double finishedPercentage;

    /**
     * Maps the JSON key input_bytes to this field; the other three counters below follow the same
     * snake_case pattern.
     */
    @JSONField(name = "input_bytes")
    private Long inputBytes;
    @JSONField(name = "input_records")
    private Long inputRecords;
    @JSONField(name = "output_bytes")
    private Long outputBytes;
    @JSONField(name = "output_records")
    private Long outputRecords;

    private List<FuxiInstanceHistory> history;

    private String gblCounter;
    private String st;
    private String et;
    private Long latency;
    private String ipPath;

    public Long getStartTime() {
        return startTime;
    }

    /**
     * Setters up to setOutputRecords return this so they can be chained; the setters from
     * setHistory on return void.
     */
    public FuxiInstance setStartTime(Long startTime) {
        this.startTime = startTime;
        return this;
    }

    public Long getEndTime() {
        return endTime;
    }

    public FuxiInstance setEndTime(Long endTime) {
        this.endTime = endTime;
        return this;
    }

    public String getId() {
        return id;
    }

    public FuxiInstance setId(String id) {
        this.id = id;
        return this;
    }

    public String getLogId() {
        return logId;
    }

    public FuxiInstance setLogId(String logId) {
        this.logId = logId;
        return this;
    }

    public FuxiInstanceStatus.Status getStatus() {
        return status;
    }

    /**
     * Takes a String and converts it through FuxiInstanceStatus.getStatus, so an unknown status
     * name fails here with IllegalArgumentException.
     */
    public FuxiInstance setStatus(String status) {
        this.status = FuxiInstanceStatus.getStatus(status);
        return this;
    }

    public Double getFinishedPercentage() {
        return finishedPercentage;
    }

    public FuxiInstance setFinishedPercentage(Double finishedPercentage) {
        this.finishedPercentage = finishedPercentage;
        return this;
    }

    public Long getInputBytes() {
        return inputBytes;
    }

    public FuxiInstance setInputBytes(Long inputBytes) {
        this.inputBytes = inputBytes;
        return this;
    }

    public Long getInputRecords() {
        return inputRecords;
    }

    public FuxiInstance setInputRecords(Long inputRecords) {
        this.inputRecords = inputRecords;
        return this;
    }

    public Long getOutputBytes() {
        return outputBytes;
    }

    public FuxiInstance setOutputBytes(Long outputBytes) {
        this.outputBytes = outputBytes;
        return this;
    }

    public Long getOutputRecords() {
        return outputRecords;
    }

    public FuxiInstance setOutputRecords(Long outputRecords) {
        this.outputRecords = outputRecords;
        return this;
    }

    public List<FuxiInstanceHistory> getHistory() {
        return history;
    }

    /**
     * Stores the list reference as given. A null history is allowed, and the info pane's history
     * tab then shows no rows.
     */
    public void setHistory(List<FuxiInstanceHistory> history) {
        this.history = history;
    }

    public String getGblCounter() {
        return gblCounter;
    }

    /**
     * Kept as a raw String; the info pane tries to parse it as JSON only when displaying it.
     */
    public void setGblCounter(String gblCounter) {
        this.gblCounter = gblCounter;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public String getEt() {
        return et;
    }

    public void setEt(String et) {
        this.et = et;
    }

    public Long getLatency() {
        return latency;
    }

    public void setLatency(Long latency) {
        this.latency = latency;
    }

    public String getIpPath() {
        return ipPath;
    }

    public void setIpPath(String ipPath) {
        this.ipPath = ipPath;
    }

    @Override
    public String toString() {
        // Lists the identity, timing, status and count fields only; the history, counter, st, et,
        // latency and ipPath fields are left out. A null Long or Double is printed as "null" by
        // String.format.
        return String.format("id %s, logId %s, startTime %d, endTime %d, status %s, finishedPercentage %f," +
                                  "inputBytes %d, inputRecords %d, outputBytes %d, outputRecords %d",
                             id,
                             logId,
                             startTime,
                             endTime,
                             status,
                             finishedPercentage,
                             inputBytes,
                             inputRecords,
                             outputBytes,
                             outputRecords);
    }
}

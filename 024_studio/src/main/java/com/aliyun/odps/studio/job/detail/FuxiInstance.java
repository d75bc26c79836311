/*
 * Holds one instance's progress record as Jackson reads it from JSON: its identifiers, status,
 * timing, record and byte counters, and history entries. Construction through the logId creator
 * also decodes the log id into ipPath, which stays null when decoding fails. Most setters return
 * this so calls can be chained, while the later fields use plain void setters. toString reports
 * the identity, status and counters in one line.
 */
package com.aliyun.odps.studio.job.detail;

import com.aliyun.odps.studio.debugger.LogIdDecoder;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.List;

/**
 * Properties in the JSON that match no field are skipped rather than failing the whole parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuxiInstance {

    private String id;
    private String logId;
    private Long startTime;
    private Long endTime;
    private String status;
    private Double finishedPercentage;

    /**
     * The four counters are read from snake_case JSON names such as input_bytes, while the getters
     * and setters keep camelCase names.
     */
    @JsonSetter("input_bytes")
    private Long inputBytes;
    @JsonSetter("input_records")
    private Long inputRecords;
    @JsonSetter("output_bytes")
    private Long outputBytes;
    @JsonSetter("output_records")
    private Long outputRecords;
    private List<FuxiInstanceHistory> history;
    private String gblCounter;
    private String st;  // start time
    private String et;  // end time
    private Long latency;
    private String ipPath;  // 从 logId 解码得到的路径

    public FuxiInstance() {
    }

    /**
     * Jackson builds instances through this creator, passing the logId property. Any exception
     * from LogIdDecoder is swallowed, so a bad or missing logId leaves ipPath null instead of
     * failing the parse.
     */
    @JsonCreator
    public FuxiInstance(@JsonProperty("logId") String logId) {
        this.logId = logId;
        try {
            ipPath = LogIdDecoder.decodeLogid(logId);
        } catch (Exception ignore) {}
    }

    public Long getStartTime() {
        return startTime;
    }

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

    /**
     * Only logId changes here; ipPath keeps whatever value the constructor decoded or whatever
     * setIpPath set.
     */
    public FuxiInstance setLogId(String logId) {
        this.logId = logId;
        return this;
    }

    public String getStatus() {
        return status;
    }

    /**
     * A null status is ignored and the previous value stays. Other values are stored upper-cased,
     * so "running" is kept as "RUNNING".
     */
    public FuxiInstance setStatus(String status) {
        if (status != null) {
            this.status = status.toUpperCase();
        }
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

    public void setHistory(List<FuxiInstanceHistory> history) {
        this.history = history;
    }

    public String getGblCounter() {
        return gblCounter;
    }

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
        // A null Long or Double argument prints as "null" under %d or %f, so partly filled
        // instances still format without an exception.
        return String.format("id %s, logId %s, startTime %d, endTime %d, status %s, finishedPercentage %f,"
                        + "inputBytes %d, inputRecords %d, outputBytes %d, outputRecords %d",
                this.id, this.logId, this.startTime, this.endTime, this.status,
                this.finishedPercentage, this.inputBytes, this.inputRecords, this.outputBytes, this.outputRecords);
    }
}

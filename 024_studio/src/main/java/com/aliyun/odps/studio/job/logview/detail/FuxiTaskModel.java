/*
 * Holds one task of a job as read from an offline logview file: name, times, status, planned cpu
 * and memory, record and byte counts, progress text and its instances. Instances are kept both as
 * a plain list and grouped by FuxiInstanceType in a map. The two are set by separate setters and
 * nothing here keeps them in step, so whoever fills one must fill the other.
 */
package com.aliyun.odps.studio.job.logview.detail;

import com.aliyun.odps.studio.job.logview.enums.FuxiInstanceType;

import java.util.List;
import java.util.Map;

/**
 * A task of a job in an offline logview file, with its instances, also grouped by type.
 */
public class FuxiTaskModel {
    private String name;
    private Long startTime;
    private Long endTime;
    private String status;
    /**
     * Planned resources, boxed and null until set.
     */
    private Long planCpu;
    private Long planMem;
    private Long inputRecords;
    private Long outputRecords;
    private String progress;
    /**
     * Unlike the record counts, byte counts are primitive long, so an unset value reads as 0 and
     * can never be null; passing a null Long to setInputBytes throws when it is unboxed.
     */
    private long inputBytes;
    private long outputBytes;
    private List<FuxiInstanceModel> instances;
    /**
     * Keyed by instance type; a type with no entry gives null from get, not an empty list.
     */
    private Map<FuxiInstanceType,List<FuxiInstanceModel>> instancesByType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public Long getPlanCpu() {
        return planCpu;
    }

    public void setPlanCpu(Long planCpu) {
        this.planCpu = planCpu;
    }

    public Long getPlanMem() {
        return planMem;
    }

    public void setPlanMem(Long planMem) {
        this.planMem = planMem;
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

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public long getInputBytes() {
        return inputBytes;
    }

    public void setInputBytes(long inputBytes) {
        this.inputBytes = inputBytes;
    }

    public long getOutputBytes() {
        return outputBytes;
    }

    public void setOutputBytes(long outputBytes) {
        this.outputBytes = outputBytes;
    }

    public List<FuxiInstanceModel> getInstances() {
        return instances;
    }

    public void setInstances(List<FuxiInstanceModel> instances) {
        this.instances = instances;
    }

    /**
     * Returns the stored map itself, so changes made through it show in this model.
     */
    public Map<FuxiInstanceType,List<FuxiInstanceModel>> getInstancesByType() {
        return instancesByType;
    }

    public void setInstancesByType(Map<FuxiInstanceType,List<FuxiInstanceModel>> instancesByType) {
        this.instancesByType = instancesByType;
    }
}

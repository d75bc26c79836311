/*
 * Mutable holder for one task's name, start and end time, status, progress, six HotInfo metrics
 * and user languages. It has no logic beyond getters and setters, and every field starts as null.
 */
package com.aliyun.odps.studio.job.graph.model;

import java.util.Set;

public class FuxiTaskTimeState {
    private String name;
    /**
     * Boxed Long, so an unset start or end time reads as null rather than 0. Anyone unboxing it
     * must check for null first.
     */
    private Long startTime;
    private Long endTime;
    private String status;
    /**
     * Null until setProgressInfo runs.
     */
    private ProgressInfo progressInfo;
    /**
     * Each of the six HotInfo fields carries a current value, a total value and a progress ratio.
     * Input and output are each split into records and bytes; the other two hold task and instance
     * time.
     */
    private HotInfo inputRecordInfo;
    private HotInfo inputByteInfo;
    private HotInfo outputRecordInfo;
    private HotInfo outputByteInfo;
    private HotInfo taskTimeInfo;
    private HotInfo instanceTimeInfo;
    private Set<String> userLanguages;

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

    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    public void setProgressInfo(ProgressInfo progressInfo) {
        this.progressInfo = progressInfo;
    }

    public HotInfo getInputRecordInfo() {
        return inputRecordInfo;
    }

    public void setInputRecordInfo(HotInfo inputRecordInfo) {
        this.inputRecordInfo = inputRecordInfo;
    }

    public HotInfo getInputByteInfo() {
        return inputByteInfo;
    }

    public void setInputByteInfo(HotInfo inputByteInfo) {
        this.inputByteInfo = inputByteInfo;
    }

    public HotInfo getOutputByteInfo() {
        return outputByteInfo;
    }

    public void setOutputByteInfo(HotInfo outputByteInfo) {
        this.outputByteInfo = outputByteInfo;
    }

    public HotInfo getOutputRecordInfo() {
        return outputRecordInfo;
    }

    public void setOutputRecordInfo(HotInfo outputRecordInfo) {
        this.outputRecordInfo = outputRecordInfo;
    }

    public HotInfo getTaskTimeInfo() {
        return taskTimeInfo;
    }

    public void setTaskTimeInfo(HotInfo taskTimeInfo) {
        this.taskTimeInfo = taskTimeInfo;
    }

    public HotInfo getInstanceTimeInfo() {
        return instanceTimeInfo;
    }

    public void setInstanceTimeInfo(HotInfo instanceTimeInfo) {
        this.instanceTimeInfo = instanceTimeInfo;
    }

    public Set<String> getUserLanguages() {
        return userLanguages;
    }

    /**
     * The set is stored by reference, so later changes to the caller's set show through
     * getUserLanguages.
     */
    public void setUserLanguages(Set<String> userLanguages) {
        this.userLanguages = userLanguages;
    }
}

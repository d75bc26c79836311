/*
 * Models one task of a job, read from JSON and rendered back as JSON text by toString. Counts,
 * duration and operator metrics are derived from the instance lists, the start and end times and
 * the metrics map held here, while the other members store what they are given. Jackson
 * annotations rename the planned resource fields and mark the stats and byte fields as
 * output-only, so incoming JSON never fills them and they can be filled through their setters.
 * FuxiJob builds its totals from the count, record and byte getters.
 */
package com.aliyun.odps.studio.job.info;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.job.detail.FuxiInstance;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Unknown JSON fields are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuxiTask implements Cloneable {
    private String name;
    private Long startTime;
    private Long endTime;

    private String status;
    /**
     * The JSON key planned_cpu fills this field on deserialization; planned_memory does the same
     * for planMem below.
     */
    @JsonSetter("planned_cpu")
    private Long planCpu;
    @JsonSetter("planned_memory")
    private Long planMem;
    private Long inputRecords;
    private Long outputRecords;
    private Double progress;
    @InstanceUtil.SerializeIgnore
    private List<FuxiInstance> fatalInstances;
    @InstanceUtil.SerializeIgnore
    private List<FuxiInstance> instances;
    /**
     * READ_ONLY means Jackson writes this property out but ignores it in input, which holds for
     * each annotated stats map, costTimeStats and both byte counts.
     */
    @InstanceUtil.SerializeIgnore
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private Map<String, IOStatusInfo> inputRecordStats;
    @InstanceUtil.SerializeIgnore
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private Map<String, IOStatusInfo> outputRecordStats;
    @InstanceUtil.SerializeIgnore
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private Map<String, IOStatusInfo> inputByteStats;
    @InstanceUtil.SerializeIgnore
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private Map<String, IOStatusInfo> outputByteStats;
    @InstanceUtil.SerializeIgnore
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private IOStatusInfo costTimeStats;
    /**
     * Primitive, so an unset value reads 0 rather than null, unlike the boxed record counts.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private long inputBytes;
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private long outputBytes;
    /**
     * Also primitive, so it defaults to 0.
     */
    private long taskRuntime;

    private IOStatusInfo instanceRuntime;
    /**
     * Keyed groups of MetricInfo kept as sorted sets; getOperatorMetrics flattens them into one
     * list.
     */
    private Map<String, TreeSet<MetricInfo>> metrics;
    private Set<String> userLanguages;


    /*Helper Method*/
    @Override
    public String toString() {
        // Serializes the whole object with fastjson, so the result is JSON text rather than just a
        // name as in FuxiJob.
        return JSONObject.toJSONString(this);
    }

    public long getInstanceCount() {
        // Counts list entries; a null list counts as 0, so callers need no null check.
        return instances != null ? instances.size() : 0;
    }

    public long getFatalInstanceCount() {
        return fatalInstances != null ? fatalInstances.size() : 0;
    }

    public List<OperatorMetric> getOperatorMetrics() {
        List<OperatorMetric> list = new ArrayList<>();
        // Every MetricInfo yields one OperatorMetric tagged with this task's name, e.g. two sets
        // of 2 and 3 entries give 5. Order follows the map's value iteration and then each set's
        // sort order, and a fresh list is built on every call.
        if (CollectionsUtil.isNotEmpty(metrics)) {
            metrics.values().forEach(set -> {
                for (MetricInfo metricInfo : set) {
                    list.add(OperatorMetric.buildByMetricInfo(name, metricInfo));
                }
            });
        }
        return list;
    }

    public Long getDuration() {
        // Computed from startTime and endTime on each call through InstanceUtil.getDurationTime
        // rather than stored.
        return InstanceUtil.getDurationTime(startTime, endTime);
    }

    /*Getter And Setter*/
    public String getName() {
        return name;
    }

    /**
     * Setters like this one return the task for chaining, while the stats, byte, runtime, metric
     * and language setters return void.
     */
    public FuxiTask setName(String name) {
        this.name = name;
        return this;
    }

    public Long getPlanCpu() {
        return planCpu;
    }

    public FuxiTask setPlanCpu(Long planCpu) {
        this.planCpu = planCpu;
        return this;
    }

    public Long getPlanMem() {
        return planMem;
    }

    public FuxiTask setPlanMem(Long planMem) {
        this.planMem = planMem;
        return this;
    }

    public Long getInputRecords() {
        return inputRecords;
    }

    public FuxiTask setInputRecords(Long inputRecords) {
        this.inputRecords = inputRecords;
        return this;
    }

    public Long getOutputRecords() {
        return outputRecords;
    }

    public FuxiTask setOutputRecords(Long outputRecords) {
        this.outputRecords = outputRecords;
        return this;
    }

    /**
     * Unboxes progress; returns 0 when no progress has been set.
     */
    public double getProgress() {
        return progress != null ? progress : 0;
    }

    /**
     * Because this takes a primitive, progress is never null again once set.
     */
    public FuxiTask setProgress(double progress) {
        this.progress = progress;
        return this;
    }

    public List<FuxiInstance> getFatalInstances() {
        return fatalInstances;
    }

    public FuxiTask setFatalInstances(List<FuxiInstance> fatalInstances) {
        this.fatalInstances = fatalInstances;
        return this;
    }

    public List<FuxiInstance> getInstances() {
        return instances;
    }

    public FuxiTask setInstances(List<FuxiInstance> instances) {
        this.instances = instances;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public FuxiTask setStatus(String status) {
        // Null leaves the current status unchanged; other values are stored upper-cased in the
        // default locale, e.g. "running" becomes "RUNNING", so comparisons against getStatus
        // should use upper case.
        if (status != null) {
            this.status = status.toUpperCase();
        }
        return this;
    }

    public Map<String, IOStatusInfo> getOutputRecordStats() {
        return outputRecordStats;
    }

    public void setOutputRecordStats(Map<String, IOStatusInfo> outputRecordStats) {
        this.outputRecordStats = outputRecordStats;
    }

    public Map<String, IOStatusInfo> getInputRecordStats() {
        return inputRecordStats;
    }

    public void setInputRecordStats(Map<String, IOStatusInfo> inputRecordStats) {
        this.inputRecordStats = inputRecordStats;
    }

    public Map<String, IOStatusInfo> getInputByteStats() {
        return inputByteStats;
    }

    public void setInputByteStats(Map<String, IOStatusInfo> inputByteStats) {
        this.inputByteStats = inputByteStats;
    }

    public Map<String, IOStatusInfo> getOutputByteStats() {
        return outputByteStats;
    }

    public void setOutputByteStats(Map<String, IOStatusInfo> outputByteStats) {
        this.outputByteStats = outputByteStats;
    }

    public IOStatusInfo getCostTimeStats() {
        return costTimeStats;
    }

    public void setCostTimeStats(IOStatusInfo costTimeStats) {
        this.costTimeStats = costTimeStats;
    }

    public long getInputBytes() {
        return inputBytes;
    }

    /**
     * JSON input skips this field, so it stays 0 until this setter runs.
     */
    public void setInputBytes(long inputBytes) {
        this.inputBytes = inputBytes;
    }

    public long getOutputBytes() {
        return outputBytes;
    }

    public void setOutputBytes(long outputBytes) {
        this.outputBytes = outputBytes;
    }

    public Map<String, TreeSet<MetricInfo>> getMetrics() {
        return metrics;
    }

    public void setMetrics(Map<String, TreeSet<MetricInfo>> metrics) {
        this.metrics = metrics;
    }

    public long getTaskRuntime() {
        return taskRuntime;
    }

    public void setTaskRuntime(long taskRuntime) {
        this.taskRuntime = taskRuntime;
    }

    public IOStatusInfo getInstanceRuntime() {
        return instanceRuntime;
    }

    public void setInstanceRuntime(IOStatusInfo instanceRuntime) {
        this.instanceRuntime = instanceRuntime;
    }

    public Set<String> getUserLanguages() {
        return userLanguages;
    }

    public void setUserLanguages(Set<String> userLanguages) {
        this.userLanguages = userLanguages;
    }

    public Long getStartTime() {
        return startTime;
    }

    public FuxiTask setStartTime(Long startTime) {
        this.startTime = startTime;
        return this;
    }

    public Long getEndTime() {
        return endTime;
    }

    /**
     * Together with startTime this feeds getDuration.
     */
    public FuxiTask setEndTime(Long endTime) {
        this.endTime = endTime;
        return this;
    }
}

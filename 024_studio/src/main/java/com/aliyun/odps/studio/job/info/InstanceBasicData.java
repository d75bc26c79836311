/*
 * Gathers an instance's facts for the detail view; every field is set separately through setters.
 * Two methods derive answers instead of returning a field. isTerminated reads the status, and
 * isSession reads the task type. queueInfo is a separate object that keeps its own executor host,
 * cluster name and sub-status list. These are not kept in step with the same-named fields here.
 */
package com.aliyun.odps.studio.job.info;

import com.aliyun.odps.studio.common.StudioOdpsInfo;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Basic facts of an instance for its detail view: ids, owner, status, times, task, priority, latency and queue.
 */
public class InstanceBasicData {
    private String id;
    private String name;
    private String projectName;
    private String endPoint;
    private String userName;
    private String status;
    /**
     * Date objects are stored and returned by reference, so changing one outside also changes this
     * record.
     */
    private Date startTime;
    private Date endTime;
    private String taskName;
    private String taskType;
    private String priority;
    /**
     * Boxed, so latency is null until it is set.
     */
    private Long latency;
    /**
     * Holds the queue's own copy of several facts. Setting executorHost or clusterName here does
     * not update the queue object, or the other way round.
     */
    private InstanceQueueInfo queueInfo;
    private String executorHost;
    private String clusterName;
    private List<StudioOdpsInfo.SubStatus> subStatusList;
    private String commandText;
    private String sourceXml;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The job has ended: its status is none of those of a job still going (waiting, running,
     * suspended).
     */
    public boolean isTerminated() {
        // A null status returns false, so an unknown state is treated as still going. The status
        // is upper-cased before the check: "running" becomes "RUNNING", matches, and gives false.
        // Any status outside the three, such as "FAILED" or "TERMINATED", gives true.
        return status != null && !Arrays.asList("WAITING", "RUNNING", "SUSPENDED").contains(status.toUpperCase());
    }

    /** The script of the job. */
    public String getCommandText() {
        return commandText;
    }

    public void setCommandText(String commandText) {
        this.commandText = commandText;
    }

    /** The job's definition as the service keeps it. */
    public String getSourceXml() {
        return sourceXml;
    }

    public void setSourceXml(String sourceXml) {
        this.sourceXml = sourceXml;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public Long getLatency() {
        return latency;
    }

    public void setLatency(Long latency) {
        this.latency = latency;
    }

    public InstanceQueueInfo getQueueInfo() {
        return queueInfo;
    }

    public void setQueueInfo(InstanceQueueInfo queueInfo) {
        this.queueInfo = queueInfo;
    }

    public String getExecutorHost() {
        return executorHost;
    }

    public void setExecutorHost(String executorHost) {
        this.executorHost = executorHost;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public List<StudioOdpsInfo.SubStatus> getSubStatusList() {
        return subStatusList;
    }

    public void setSubStatusList(List<StudioOdpsInfo.SubStatus> subStatusList) {
        this.subStatusList = subStatusList;
    }

    /**
     * A session (low-latency, "SQLRT") task runs inside a long-lived session rather than as its own job.
     */
    public boolean isSession() {
        // Compared ignoring case, so "sqlrt" also counts. A null task type returns false.
        return "SQLRT".equalsIgnoreCase(taskType);
    }
}

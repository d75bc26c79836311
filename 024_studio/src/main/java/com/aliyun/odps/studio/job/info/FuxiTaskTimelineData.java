/*
 * Carries one task's entry for a timeline chart: owning job name, task and display names, start
 * and end times, chart color, instance count, sort key, status code and the list of per-instance
 * timeline entries. It is a bean with a no-argument constructor and getter/setter pairs. The start
 * and end times are boxed Long, so either may be null, while count, sort key and status default to
 * 0.
 */
package com.aliyun.odps.studio.job.info;

import java.util.List;

public class FuxiTaskTimelineData {

    /**
     * The empty public constructor lets code that builds beans reflectively create an instance and
     * then fill it through the setters.
     */
    public FuxiTaskTimelineData() {

    }

    /** job name of this task */
    private String jobName;
    /** task name */
    private String taskName;
    /** task display name */
    private String taskDisplayName;
    /** start time */
    private Long sT;
    /** end time */
    private Long eT;
    /** color display in chart */
    private String color;
    /** instance number of task */
    private int count;
    /** sort key */
    private int sortKey;
    /** task status */
    private int status;
    /** instance data of this task */
    private List<FuxiInstanceTimelineData> instances;

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    /**
     * The start and end accessors are named getsT/setsT and geteT/seteT, and bean-style naming
     * derives the property names sT and eT from them, matching the fields. Renaming the accessors
     * changes those derived names.
     */
    public Long getsT() {
        return sT;
    }

    public void setsT(Long sT) {
        this.sT = sT;
    }

    public Long geteT() {
        return eT;
    }

    public void seteT(Long eT) {
        this.eT = eT;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<FuxiInstanceTimelineData> getInstances() {
        return instances;
    }

    public void setInstances(List<FuxiInstanceTimelineData> instances) {
        this.instances = instances;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSortKey() {
        return sortKey;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getTaskDisplayName() {
        return taskDisplayName;
    }

    public void setTaskDisplayName(String taskDisplayName) {
        this.taskDisplayName = taskDisplayName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}

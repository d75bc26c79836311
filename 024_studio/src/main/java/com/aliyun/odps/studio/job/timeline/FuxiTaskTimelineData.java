/*
 * Mutable holder for one task row of a job timeline: task name, display name, job name, status,
 * color, the Long values sT and eT, a count, a sort key and the list of per-instance entries, with
 * only getters and setters and no checks or derived values.
 */
package com.aliyun.odps.studio.job.timeline;

import java.util.List;

public class FuxiTaskTimelineData {
    private String taskName;
    /**
     * Boxed Long, so sT and eT stay null until set, while the int fields count and sortKey start
     * at 0.
     */
    private Long sT;
    private Long eT;
    private String color;
    private List<FuxiInstanceTimelineData> instances;
    private int count;
    private int sortKey;
    private String jobName;
    private String taskDisplayName;
    private String status;

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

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

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show through
     * getInstances.
     */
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}

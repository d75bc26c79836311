/*
 * Holds the basic fields of an instance as read from an offline logview file, as a bean with a
 * no-argument constructor and one getter and setter per field. Nothing is checked or derived, and
 * every field stays null until set.
 */
package com.aliyun.odps.studio.job.logview;

/**
 * Basic part of an offline logview file: instance id, name, project, owner, status, times in milliseconds, priority and task.
 */
public class OdpsInstanceBasicModel {
    private String id;
    private String name;
    private String projectName;
    private String userName;
    private String status;
    /**
     * Boxed, so null means not set rather than 0.
     */
    private Long startTime;
    /**
     * Epoch milliseconds like startTime; a run time such as 5000 - 2000 = 3000 ms needs both
     * values non-null, or unboxing throws NullPointerException.
     */
    private Long endTime;
    /**
     * Kept as text rather than a number, so any priority value is stored as written.
     */
    private String priority;
    /**
     * With taskType, describes the instance's task by name and type, both as plain strings.
     */
    private String taskName;
    private String taskType;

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

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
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
}

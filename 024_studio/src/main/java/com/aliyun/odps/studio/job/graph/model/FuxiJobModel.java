package com.aliyun.odps.studio.job.graph.model;

import java.util.List;

/**
 * A job node of an instance's graph: its graph id and name, its task ids and its start and end in seconds.
 */
public class FuxiJobModel {
    private String graphId;
    private String graphName;
    /**
     * The setter keeps the caller's list itself; a change made through either reference shows in
     * both.
     */
    private List<String> tasks;
    /**
     * Boxed seconds; null while a time is unknown.
     */
    private Long startTime;
    private Long endTime;

    public String getGraphId() {
        return graphId;
    }

    public void setGraphId(String graphId) {
        this.graphId = graphId;
    }

    public String getGraphName() {
        return graphName;
    }

    public void setGraphName(String graphName) {
        this.graphName = graphName;
    }

    public List<String> getTasks() {
        return tasks;
    }

    public void setTasks(List<String> tasks) {
        this.tasks = tasks;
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
}

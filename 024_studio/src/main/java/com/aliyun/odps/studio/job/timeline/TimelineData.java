/*
 * Mutable holder for a whole timeline: a task type, the selected job name, task rows both as a
 * flat list and grouped under string keys, and a long start and end time; its one derived view,
 * getFuxiJobList, turns the map's keys into job entries.
 */
package com.aliyun.odps.studio.job.timeline;

import com.aliyun.odps.studio.job.info.FuxiJobInfo;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TimelineData {
    private String taskType;
    private String selectedFuxiJobName;
    /**
     * The list and the map are set separately and nothing here keeps them consistent with each
     * other.
     */
    private List<FuxiTaskTimelineData> taskTimelineList;
    private Map<String, List<FuxiTaskTimelineData>> taskTimelineMap;
    /**
     * Primitive longs, so both read 0 until set.
     */
    private long startTime;
    private long endTime;

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getSelectedFuxiJobName() {
        return selectedFuxiJobName;
    }

    public void setSelectedFuxiJobName(String selectedFuxiJobName) {
        this.selectedFuxiJobName = selectedFuxiJobName;
    }

    public List<FuxiTaskTimelineData> getTaskTimelineList() {
        return taskTimelineList;
    }

    public void setTaskTimelineList(List<FuxiTaskTimelineData> taskTimelineList) {
        this.taskTimelineList = taskTimelineList;
    }

    public Map<String, List<FuxiTaskTimelineData>> getTaskTimelineMap() {
        return taskTimelineMap;
    }

    public void setTaskTimelineMap(Map<String, List<FuxiTaskTimelineData>> taskTimelineMap) {
        this.taskTimelineMap = taskTimelineMap;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }


    /**
     * The jobs of the timeline, one per key of the task map, for the job selector; null without a map.
     */
    public List<FuxiJobInfo> getFuxiJobList() {
        if (taskTimelineMap == null) {
            return null;
        }
        // Each key becomes a new FuxiJobInfo with only its name set; the order follows the key
        // iteration of whatever Map was set, and an empty map gives an empty list.
        return taskTimelineMap.keySet().stream().map(name -> {
            FuxiJobInfo job = new FuxiJobInfo();
            job.setName(name);
            return job;
        }).collect(Collectors.toList());
    }
}

/*
 * Bundles the data behind the instance charts: the job list and the selected job, task timeline
 * entries both as one list and in a map keyed by string, instance scatter points, and
 * fail-and-rerun data. Most fields are public and are read directly. Only the timeline list, the
 * scatter list and the fail-and-rerun data have accessors, and the fail-and-rerun data is private,
 * so it is reachable only through them.
 */
package com.aliyun.odps.studio.job.info;

import java.util.List;
import java.util.Map;

public class InstanceChartData {
    /** fuxi jobs */
    public List<FuxiJobInfo> fuxiJobList;
    public String selectedFuxiJob;

    /** timelineDataList for chart */
    public List<FuxiTaskTimelineData> timelineDataList;
    public Map<String, List<FuxiTaskTimelineData>> jobTimelineDataMap;

    /** instance scatter data for chart */
    public List<FuxiInstanceScatterData> scatterDataList;

    /** fail and rerun data */
    private FailAndRerunData failAndRerunData;

    public List<FuxiTaskTimelineData> getTimelineDataList() {
        return timelineDataList;
    }

    public void setTimelineDataList(List<FuxiTaskTimelineData> timelineDataList) {
        this.timelineDataList = timelineDataList;
    }

    public List<FuxiInstanceScatterData> getScatterDataList() {
        return scatterDataList;
    }

    public void setScatterDataList(List<FuxiInstanceScatterData> scatterDataList) {
        this.scatterDataList = scatterDataList;
    }

    public FailAndRerunData getFailAndRerunData() {
        return failAndRerunData;
    }

    public void setFailAndRerunData(FailAndRerunData failedAndRerunData) {
        this.failAndRerunData = failedAndRerunData;
    }

}

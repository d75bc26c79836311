/*
 * Flattens one MetricInfo into per-task averages, pairing a task name with the metric id, the
 * average inner time in milliseconds and the average output count. buildByMetricInfo builds an
 * instance by reading the inner_time_ms and output_count entries of the metric's value map.
 */
package com.aliyun.odps.studio.job.info;

import java.util.Map;

public class OperatorMetric {
    private String taskName;
    private String metricId;
    private Long avgInnerTime;//ms

    private Long avgOutputCount;//count


    public OperatorMetric(String taskName, String metricId, Long avgInnerTime, Long avgOutputCount) {
        this.taskName = taskName;
        this.metricId = metricId;
        this.avgInnerTime = avgInnerTime;
        this.avgOutputCount = avgOutputCount;
    }

    /**
     * Each average stays null when the value map is null or lacks that key. For example, a map
     * holding only output_count yields a null avgInnerTime and a set avgOutputCount, so callers
     * must allow for a missing statistic.
     */
    public static OperatorMetric buildByMetricInfo(String taskName, MetricInfo metricInfo) {
        Map<String, IOStatusInfo> map = metricInfo.getValue();
        Long avgInnerTime = null;
        if (map != null && map.containsKey(MetricInfo.INNER_TIME_MS)) {
            avgInnerTime = map.get(MetricInfo.INNER_TIME_MS).getAvg();
        }
        Long avgOutputCount = null;
        if (map != null && map.containsKey(MetricInfo.OUTPUT_COUNT)) {
            avgOutputCount = map.get(MetricInfo.OUTPUT_COUNT).getAvg();
        }
        return new OperatorMetric(taskName, metricInfo.getMetricId(), avgInnerTime, avgOutputCount);
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getMetricId() {
        return metricId;
    }

    public void setMetricId(String metricId) {
        this.metricId = metricId;
    }

    public Long getAvgInnerTime() {
        return avgInnerTime;
    }

    public void setAvgInnerTime(Long avgInnerTime) {
        this.avgInnerTime = avgInnerTime;
    }

    public Long getAvgOutputCount() {
        return avgOutputCount;
    }

    public void setAvgOutputCount(Long avgOutputCount) {
        this.avgOutputCount = avgOutputCount;
    }
}

/*
 * Plain data holder for one profile row. Its count and total time are longs, so they read as 0
 * until set. The four time fields are strings, passed through as given. Setters store values
 * without any check, and nothing here derives one field from another.
 */
package com.aliyun.odps.studio.job.detail;

/**
 * One profiled step of an instance: its call count, total time and formatted start, end, max and min times.
 */
public class DebugProfileItem {
    private long count;
    private long totalTime;
    /**
     * These times are kept as display strings and never parsed here, so any formatting or unit
     * conversion must happen before the setter is called.
     */
    private String startTime;
    private String endTime;
    private String maxTime;
    private String minTime;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(String maxTime) {
        this.maxTime = maxTime;
    }

    public String getMinTime() {
        return minTime;
    }

    public void setMinTime(String minTime) {
        this.minTime = minTime;
    }
}

package com.aliyun.odps.studio.job.queue;

/**
 * One sub-status of a queued instance: its code, description, start time text and duration in seconds.
 */
public class JobSubStatus {
    private int code;
    private String description;
    private String startTime;
    private long duration;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}

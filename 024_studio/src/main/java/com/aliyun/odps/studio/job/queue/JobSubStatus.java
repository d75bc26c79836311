/*
 * Carries one sub-status entry of a queued instance as a plain bean implementing
 * StudioOdpsInfo.SubStatus; InstanceStatus keeps a list of this type as its history. Code and
 * duration start at 0, while description and start time start as null.
 */
package com.aliyun.odps.studio.job.queue;

import com.aliyun.odps.studio.common.StudioOdpsInfo;

/**
 * One sub-status of a queued instance: its code, description, start time text and duration in seconds.
 */
public class JobSubStatus implements StudioOdpsInfo.SubStatus {
    /**
     * Boxed, so setCode(null) is accepted and replaces the 0 default.
     */
    private Integer code = 0;
    private String description;
    /**
     * Kept as unparsed text, unlike the millisecond times of the logview models.
     */
    private String startTime;
    /**
     * 0L until set; after setDuration(null), unboxing the value throws NullPointerException.
     */
    private Long duration = 0L;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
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

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }
}

package com.aliyun.odps.studio.job.info;

/**
 * The status of an instance as polled at a time stamp, delivered to a status listener.
 */
public class AsyncInstanceInfo {
    /**
     * Primitive, so an unset time stamp reads as 0.
     */
    private long timeStamp;
    private String id;
    private String status;

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}

package com.aliyun.odps.studio.job.timeline;

/**
 * One instance bar of a task's timeline: its id, start and end in milliseconds, record count and status.
 */
public class FuxiInstanceTimelineData {
    private String id;
    /**
     * The accessors getsT/geteT keep the lowercase first letter, so the bean properties read from
     * them are "sT" and "eT". Renaming the accessors renames those properties. Every field may be
     * null.
     */
    private Long sT;
    private Long eT;
    private Long count;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}

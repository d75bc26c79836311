/*
 * Holds the values one status cell of a job table row carries: the status and sub-status as
 * numbers and display names, the sub-status history, the instance id and the SDK Instance object.
 * There is no logic, and every field stays 0 or null until its setter runs. SubStatusColumn's
 * renderer reads getSubStatusName and draws it as a link, leaving the cell empty while it is null.
 */
package com.aliyun.odps.studio.job.info;

import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.job.queue.JobSubStatus;

import java.util.List;

/**
 * The status cell of a job table row: status and sub-status ids and names, the sub-status history and the instance.
 */
public class InstanceStatus {
    private int statusId;
    private String statusName;
    private int subStatusId;
    private String subStatusName;
    /**
     * The import makes this the queue package's JobSubStatus, not the class of the same name in
     * this package; the list is stored and returned as the same reference.
     */
    private List<JobSubStatus> statusHistory;
    private String instId;
    private Instance instance;

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public int getSubStatusId() {
        return subStatusId;
    }

    public void setSubStatusId(int subStatusId) {
        this.subStatusId = subStatusId;
    }

    public String getSubStatusName() {
        return subStatusName;
    }

    public void setSubStatusName(String subStatusName) {
        this.subStatusName = subStatusName;
    }

    public List<JobSubStatus> getStatusHistory() {
        return statusHistory;
    }

    public void setStatusHistory(List<JobSubStatus> statusHistory) {
        this.statusHistory = statusHistory;
    }

    public String getInstId() {
        return instId;
    }

    public void setInstId(String instId) {
        this.instId = instId;
    }

    public Instance getInstance() {
        return instance;
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }
}

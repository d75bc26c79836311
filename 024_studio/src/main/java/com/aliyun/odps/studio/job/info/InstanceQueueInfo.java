/*
 * Describes an instance's place in a quota queue. Setters for priority and queue position take any
 * Number and narrow it to an Integer. setByQuotaIndex keeps the raw index and, from its
 * "group@cluster" form, fills the quota group id and cluster name if they are still null.
 * hasQuotaInfo checks the group id and the cluster id, and the index never sets the cluster id.
 */
package com.aliyun.odps.studio.job.info;

import com.aliyun.odps.studio.common.StudioOdpsInfo;

import java.util.List;

/**
 * An instance in a quota's queue: cluster, quota group, priority, queue position, status, executor host, project, endpoint and its sub-status history.
 */
public class InstanceQueueInfo implements StudioOdpsInfo.Quota {
    private String instId;
    private String clusterId;
    private String clusterName;
    private String quotaGroupId;
    private Integer priority;
    private Integer queuePosition;
    private String status;
    private String executorHost;
    private String projectName;
    private String endpoint;
    /**
     * Kept exactly as received; the group and cluster parsed from it are written into their own
     * fields.
     */
    private String byQuotaIndex;
    private List<StudioOdpsInfo.SubStatus> subStatusList;

    public String getInstId() {
        return instId;
    }

    public void setInstId(String instId) {
        this.instId = instId;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getQuotaGroupId() {
        return quotaGroupId;
    }

    public void setQuotaGroupId(String quotaGroupId) {
        this.quotaGroupId = quotaGroupId;
    }

    /** True when the quota group and the cluster of the queue are known. */
    public boolean hasQuotaInfo() {
        // Needs the cluster id, not the cluster name. An instance known only by a quota index
        // therefore still returns false here until setClusterId is called.
        return quotaGroupId != null && !quotaGroupId.isEmpty() && clusterId != null && !clusterId.isEmpty();
    }

    /** The queue knows its quota group by id only. */
    public String getQuotaGroupName() {
        return quotaGroupId;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Number priority) {
        // Taking Number lets parsed values of any numeric type be passed. intValue drops
        // fractions, so 2.9 becomes 2, and null stays null.
        this.priority = priority == null ? null : priority.intValue();
    }

    public Integer getQueuePosition() {
        return queuePosition;
    }

    public void setQueuePosition(Number queuePosition) {
        // Same narrowing as priority: a Long 15 becomes Integer 15.
        this.queuePosition = queuePosition == null ? null : queuePosition.intValue();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExecutorHost() {
        return executorHost;
    }

    public void setExecutorHost(String executorHost) {
        this.executorHost = executorHost;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getByQuotaIndex() {
        return byQuotaIndex;
    }

    /**
     * Keeps a quota index "quotaGroup@cluster" and fills the quota group and cluster that are still
     * missing from it.
     */
    public void setByQuotaIndex(String byQuotaIndex) {
        this.byQuotaIndex = byQuotaIndex;
        if (byQuotaIndex == null) {
            return;
        }
        // The limit of 2 splits only at the first "@". "g1@c1" gives group "g1" and cluster "c1".
        // "a@b@c" gives group "a" and cluster "b@c".
        String[] parts = byQuotaIndex.split("@", 2);
        // A group id already set wins. Calling setQuotaGroupId before this keeps that value, while
        // calling it after overwrites the parsed one.
        if (quotaGroupId == null) {
            quotaGroupId = parts[0];
        }
        // An index with no "@", such as "g1", yields one part, so the cluster name is left
        // untouched.
        if (clusterName == null && parts.length > 1) {
            clusterName = parts[1];
        }
    }

    public List<StudioOdpsInfo.SubStatus> getSubStatusList() {
        return subStatusList;
    }

    public void setSubStatusList(List<StudioOdpsInfo.SubStatus> subStatusList) {
        this.subStatusList = subStatusList;
    }
}

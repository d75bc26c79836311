/*
 * Holds a summary of failed and rerun instances. It has three lists of FailedFuxiInstanceInfo, a
 * map from error type to a Long count, and four long totals. The class does no validation or
 * derivation, so none of the totals is computed from the lists; each value is exactly what a
 * setter last stored.
 */
package com.aliyun.odps.studio.job.info;

import java.util.List;
import java.util.Map;

public class FailAndRerunData {
    private List<FailedFuxiInstanceInfo> rerunFuxiInstances;
    private List<FailedFuxiInstanceInfo> failedFuxiInstance;
    /**
     * Keys are error type strings; values are Long counts. The map is null until
     * setErrorTypeSummary is called.
     */
    private Map<String, Long> errorTypeSummary;
    /**
     * The long totals default to 0, so an unset count cannot be told apart from a real zero.
     */
    private long totalFailedCount;
    private List<FailedFuxiInstanceInfo> pvcRerunInstances;
    private long totalFuxiInstanceCount;
    private long totalFailedInstanceCount;
    private long retryTimesTotal;

    /**
     * Returns the stored list itself, so changes made through it show up in this object.
     */
    public List<FailedFuxiInstanceInfo> getRerunFuxiInstances() {
        return rerunFuxiInstances;
    }

    public void setRerunFuxiInstances(List<FailedFuxiInstanceInfo> rerunFuxiInstances) {
        this.rerunFuxiInstances = rerunFuxiInstances;
    }

    public List<FailedFuxiInstanceInfo> getFailedFuxiInstance() {
        return failedFuxiInstance;
    }

    public void setFailedFuxiInstance(List<FailedFuxiInstanceInfo> failedFuxiInstance) {
        this.failedFuxiInstance = failedFuxiInstance;
    }

    public Map<String, Long> getErrorTypeSummary() {
        return errorTypeSummary;
    }

    public void setErrorTypeSummary(Map<String, Long> errorTypeSummary) {
        this.errorTypeSummary = errorTypeSummary;
    }

    public List<FailedFuxiInstanceInfo> getPvcRerunInstances() {
        return pvcRerunInstances;
    }

    public void setPvcRerunInstances(List<FailedFuxiInstanceInfo> pvcRerunInstances) {
        this.pvcRerunInstances = pvcRerunInstances;
    }

    public long getTotalFailedCount() {
        return totalFailedCount;
    }

    public void setTotalFailedCount(long totalFailedCount) {
        this.totalFailedCount = totalFailedCount;
    }

    public long getTotalFuxiInstanceCount() {
        return totalFuxiInstanceCount;
    }

    public void setTotalFuxiInstanceCount(long totalFuxiInstanceCount) {
        this.totalFuxiInstanceCount = totalFuxiInstanceCount;
    }

    public long getTotalFailedInstanceCount() {
        return totalFailedInstanceCount;
    }

    public void setTotalFailedInstanceCount(long totalFailedInstanceCount) {
        this.totalFailedInstanceCount = totalFailedInstanceCount;
    }

    public long getRetryTimesTotal() {
        return retryTimesTotal;
    }

    public void setRetryTimesTotal(long retryTimesTotal) {
        this.retryTimesTotal = retryTimesTotal;
    }
}

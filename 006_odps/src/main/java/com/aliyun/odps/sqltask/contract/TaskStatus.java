package com.aliyun.odps.sqltask.contract;

/**
 * Define the all sql task status.
 * 
 */
public enum TaskStatus {
    /**
     * Ready
     */
    Ready(0),

    /**
     * Waiting
     */
    Waiting(1),

    /**
     * Running
     */
    Running(2),

    /**
     * Suspended
     */
    Suspended(3),

    /**
     * Failed
     */
    Failed(4),

    /**
     * Terminated
     */
    Terminated(5),

    /**
     * Cancelled
     */
    Cancelled(6),

    /**
     * Failover
     */
    Failover(7),

    /**
     * Need ReRun for Data
     */
    NeedReRunForData(8),

    /**
     * Need ReRun for swtich to service mode
     */
    NeedReRunForServiceMode(9),

    /**
     * Need ReRun for JobMaster
     */
    NeedReRunForJobMaster(10),

    /**
     * Not Enough Fuxi Quota
     */
    NotEnoughFuxiQuota(11),

    /** Network abnormal **/
    NetworkAbnormal(12),

    /**
     * UnKnowned
     */
    UnKnowned(13),

    /**
     * Terminating
     */
    Terminating(14),

    /**
     * NeedReRunForLOT
     */
    NeedReRunForLOT(15),

    /**
     * NeedReRunForVersion
     */
    NeedReRunForVersion(16),

    /*** NeedReRunForFuxiPreemption ***/
    NeedReRunForFuxiPreemption(17);

    private final int value;

    TaskStatus(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    /**
     * Every code other than UnKnowned (13) and Terminated (5) counts as failed, so Running (2) and
     * Ready (0) also return true.
     */
    public static boolean isFailed(int status) {
        return status != UnKnowned.value && status != Terminated.value;
    }

}

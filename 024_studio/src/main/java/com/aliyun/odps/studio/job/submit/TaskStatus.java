/*
 * Lifecycle states of a job node; SUCCESS, FAILED and CANCELLED count as terminated, while
 * WAITING, UNKNOWN and ESTIMATE_COST count as not yet started.
 */
package com.aliyun.odps.studio.job.submit;

public enum TaskStatus {

    UNKNOWN, SUCCESS, RUNNING, FAILED, WAITING, CANCELLED, ESTIMATE_COST;

    public boolean isWaitToStart() {
        return this == WAITING || this == UNKNOWN || this == ESTIMATE_COST;
    }

    public boolean isTerminated() {
        return this == SUCCESS || this == FAILED || this == CANCELLED;
    }

    public boolean isRunning() {
        return this == RUNNING;
    }

    public boolean isSuccess() {
        return this == SUCCESS;
    }
}

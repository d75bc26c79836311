/*
 * Enumerates job states, from WAITING and RUNNING to FAILED or CANCELLED.
 */
package com.aliyun.odps.sqltask.job;

public enum Status {
    TERMINATED, WAITING, RUNNING, READY, FAILED, TERMINATING, CANCELLED, UNKNOWN
}

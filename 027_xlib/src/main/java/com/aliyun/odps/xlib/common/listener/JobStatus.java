/*
 * Enumerates the job states, in declaration order from READY to UNDEFINED.
 */
package com.aliyun.odps.xlib.common.listener;

public enum JobStatus {
    READY, WAITING, RUNNING, FINISHED, FAILED, KILLED, SERVERCLOSED, UNDEFINED
}

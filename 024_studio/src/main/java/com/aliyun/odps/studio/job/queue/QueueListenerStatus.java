/*
 * Lists the states a queue listener reports; PAUSE suppresses updates.
 */
package com.aliyun.odps.studio.job.queue;

public enum QueueListenerStatus {

    PAUSE,
    RUN,
    TEMINATED,
}

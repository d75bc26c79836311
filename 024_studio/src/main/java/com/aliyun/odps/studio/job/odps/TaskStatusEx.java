/*
 * A task's status and type, each as a string.
 */
package com.aliyun.odps.studio.job.odps;

public interface TaskStatusEx {

    String getStatus();

    String getType();
}

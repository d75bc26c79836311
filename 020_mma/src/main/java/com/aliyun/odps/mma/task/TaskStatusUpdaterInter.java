package com.aliyun.odps.mma.task;

import com.aliyun.odps.mma.constant.TaskStatus;
import com.aliyun.odps.mma.model.TaskLog;

/**
 * How a running task reports to the mms server.
 */
public interface TaskStatusUpdaterInter {
    /**
     * Sent once, before the first status, as Task.run does.
     */
    void setStart(Task task);

    void updateStatus(Task task, TaskStatus status);

    void log(Task task, TaskLog log);
}

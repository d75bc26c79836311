package com.aliyun.odps.mma.agent.task;

import com.aliyun.odps.mma.agent.rest.MMAClient;
import com.aliyun.odps.mma.constant.TaskStatus;
import com.aliyun.odps.mma.exception.RestException;
import com.aliyun.odps.mma.model.TaskLog;
import com.aliyun.odps.mma.task.Task;
import com.aliyun.odps.mma.task.TaskStatusUpdaterInter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reports task progress to the mms server. Start and status are retried until the server takes
 * them; a log line that cannot be sent is only logged here.
 */
@Component
public class TaskStatusUpdater implements TaskStatusUpdaterInter {
    Logger logger = LoggerFactory.getLogger(TaskStatusUpdater.class);

    @Autowired
    MMAClient mmaClient;

    @Override
    public void setStart(Task task) {
        mmaClient.requestUntilOk(() -> mmaClient.setTaskStart(task));
    }

    @Override
    public void updateStatus(Task task, TaskStatus status) {
        // Set on the task first because setTaskStatus sends the task, not the status.
        task.setStatus(status);
        logger.info("task {} of job {}: {}", task.getId(), task.getJobId(), status);
        mmaClient.requestUntilOk(() -> mmaClient.setTaskStatus(task));
    }

    @Override
    public void log(Task task, TaskLog log) {
        // A failed log send never fails the task; only RestException is caught, anything else
        // still reaches the caller.
        try {
            mmaClient.logTask(task.getId(), log);
        } catch (RestException e) {
            logger.warn("failed to send log of task {}", task.getId(), e);
        }
    }
}

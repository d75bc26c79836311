/*
 * One entry of a task's log: the step taken, the status at that step, and a message.
 */
package com.aliyun.odps.mma.model;

import com.aliyun.odps.mma.constant.TaskStatus;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TaskLog {
    private String action;
    private TaskStatus status;
    private String msg;
}

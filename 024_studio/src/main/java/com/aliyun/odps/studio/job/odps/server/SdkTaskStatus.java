/*
 * Adapts an SDK task status to TaskStatusEx, turning the status enum into a string.
 */
package com.aliyun.odps.studio.job.odps.server;

import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.job.odps.TaskStatusEx;

public class SdkTaskStatus implements TaskStatusEx {
    private Instance.TaskStatus status;

    public SdkTaskStatus(Instance.TaskStatus status) {
        this.status = status;
    }

    @Override
    public String getType() {
        return status.getType();
    }

    @Override
    public String getStatus() {
        // Unlike SdkQueueingInfo.getStatus, this has no null check, so it relies on the SDK always
        // giving a status.
        return status.getStatus().toString();
    }
}

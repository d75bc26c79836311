/*
 * Holds a task status string exactly as given, with the type fixed to "SQL", to satisfy the
 * task-status interface.
 */
package com.aliyun.odps.studio.job.odps.local;

import com.aliyun.odps.studio.job.odps.TaskStatusEx;

public class LocalTaskStatus implements TaskStatusEx {

    private String type;
    private String status;

    public LocalTaskStatus(String status){
        this.status=status;
        this.type="SQL";
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getStatus() {
        return status;
    }
}

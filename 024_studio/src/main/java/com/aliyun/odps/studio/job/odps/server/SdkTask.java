/*
 * Adapts an SDK Task to TaskEx, passing its name, comment, command text and properties through.
 */
package com.aliyun.odps.studio.job.odps.server;

import com.aliyun.odps.Task;
import com.aliyun.odps.studio.job.odps.TaskEx;

import java.util.Map;

public class SdkTask implements TaskEx {
    private Task task;

    public SdkTask(Task task) {
        this.task = task;
    }

    @Override
    public String getName() {
        return task.getName();
    }

    @Override
    public String getComment() {
        return task.getComment();
    }

    @Override
    public String getCommandText() {
        return task.getCommandText();
    }

    @Override
    public Map<String, String> getProperties() {
        // Returns whatever map the SDK task returns, without making a copy.
        return task.getProperties();
    }
}

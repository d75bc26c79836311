/*
 * Base for work handed to a TaskRunner: run does the work and reports through a progress
 * indicator, while onCancel and onSuccess both default to calling onFinish.
 */
package com.aliyun.odps.studio.component.control;

public abstract class BackgroundTask {

    private String TaskName;

    abstract public void run(ProgressIndicator indicator);

    abstract public void onFinish();

    public void onCancel() {
        onFinish();
    }

    public void onSuccess() {
        onFinish();
    }

    public BackgroundTask(String taskName) {
        TaskName = taskName;
    }

    public String getTaskName() {
        return TaskName;
    }
}

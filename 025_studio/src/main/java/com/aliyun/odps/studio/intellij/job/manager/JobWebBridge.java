/*
 * Declares three callbacks a web job view can trigger: show a Fuxi instance, show a Fuxi task, or
 * change the selected job.
 */
package com.aliyun.odps.studio.intellij.job.manager;

public interface JobWebBridge {
    void showFuxiInstance(String fuxiJobId, String fuxiTaskName, String fuxiInstanceId);

    void showFuxiTask(String fuxiJobId, String fuxiTaskName);

    void changeSelectedJob(String jobName);
}

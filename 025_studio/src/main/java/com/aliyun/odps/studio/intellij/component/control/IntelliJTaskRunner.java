/*
 * Runs studio background tasks in an IntelliJ project by creating a ProgressIndicatorAdapter,
 * whose constructor queues the task with the progress manager.
 */
package com.aliyun.odps.studio.intellij.component.control;

import com.aliyun.odps.studio.component.control.BackgroundTask;
import com.aliyun.odps.studio.component.control.TaskRunner;
import com.intellij.openapi.project.Project;

public class IntelliJTaskRunner implements TaskRunner {

    private Project project;

    public IntelliJTaskRunner(Project project) {
        this.project = project;
    }

    @Override
    public void runBackgroundTask(BackgroundTask backgroundTask) {
        // The adapter is not stored; creating it is what starts the task.
        new ProgressIndicatorAdapter(project, backgroundTask);
    }
}

/*
 * Bridges a studio BackgroundTask to IntelliJ's progress manager. The constructor queues a
 * cancellable background task. When that task runs, it captures the platform indicator, the worker
 * thread and the task name, then passes this adapter to the studio task as its indicator. Progress
 * calls made before the capture have no effect. Cancel and success callbacks go straight to the
 * studio task.
 */
package com.aliyun.odps.studio.intellij.component.control;

import com.aliyun.odps.studio.component.control.BackgroundTask;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class ProgressIndicatorAdapter implements ProgressIndicator {

    private com.intellij.openapi.progress.ProgressIndicator indicator;
    private Thread currentThread;
    private String taskName;
    private String prefix;
    /**
     * Counts the calls made since the prefix last changed.
     */
    private int num = 0;

    public ProgressIndicatorAdapter(Project project, BackgroundTask task) {
        // The true argument lets the user cancel the task.
        ProgressManager.getInstance().run(new Task.Backgroundable(project, task.getTaskName(), true) {

            @Override
            public void run(@NotNull com.intellij.openapi.progress.ProgressIndicator progressIndicator) {
                indicator = progressIndicator;
                currentThread = Thread.currentThread();
                taskName = task.getTaskName();
                task.run(ProgressIndicatorAdapter.this);
            }

            @Override
            public void onCancel() {
                task.onCancel();
            }

            @Override
            public void onSuccess() {
                task.onSuccess();
            }
        });
    }

    @Override
    public void setText(String text) {
        if (indicator != null) {
            indicator.setText(text);
        }
    }

    @Override
    public void setFraction(double fraction) {
        if (indicator != null) {
            indicator.setFraction(fraction);
        }
    }

    @Override
    public void cancel() {
        if (indicator != null) {
            indicator.cancel();
            if (currentThread != null) {
                // Interrupting the worker thread also stops interruptible waits in task code that
                // does not poll isCanceled.
                currentThread.interrupt();
            }
        }
    }

    @Override
    public boolean isCanceled() {
        if (indicator != null) {
            return indicator.isCanceled();
        }
        return false;
    }

    @Override
    public void increaseProcessNum(String prefix) {
        // The counter restarts whenever the prefix changes. For example, calls with A, A, B show
        // [A:1], [A:2], then [B:1], each followed by the task name.
        if (this.prefix == null || !this.prefix.equals(prefix)) {
            this.num = 0;
            this.prefix = prefix;
        }
        num++;
        setText("[" + prefix + ":" + num + "]" + taskName);
    }
}

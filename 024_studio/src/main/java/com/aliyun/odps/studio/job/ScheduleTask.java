/*
 * Base for repeating Runnable jobs: subclasses put their work in doProcess, and run skips that
 * work while the task is suspended. The task keeps the ScheduledFuture it was scheduled with.
 * Suspending does not cancel that future, so the scheduled runs go on and return at once.
 */
package com.aliyun.odps.studio.job;

import java.util.concurrent.ScheduledFuture;

public abstract class ScheduleTask implements Runnable {
    /**
     * Volatile so that a suspend set from another thread is seen by the scheduler thread on its
     * next run.
     */
    private volatile boolean isSuspended = false;
    private ScheduledFuture future;
    private String taskName;

    public ScheduleTask(String taskName) {
        this.taskName = taskName;
    }

    public boolean isSuspended() {
        return isSuspended;
    }

    public void setSuspend(boolean suspened) {
        isSuspended = suspened;
    }

    public void setFuture(ScheduledFuture future) {
        this.future = future;
    }

    public ScheduledFuture getFuture() {
        return future;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public void run() {
        if (isSuspended) {
            return;
        }
        doProcess();
    }

    protected abstract void doProcess();
}

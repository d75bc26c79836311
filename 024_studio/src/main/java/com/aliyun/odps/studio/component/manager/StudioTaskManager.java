/*
 * Singleton that forwards background tasks to whichever TaskRunner init installed. The field is
 * volatile, so a runner set on one thread is seen by the others.
 */
package com.aliyun.odps.studio.component.manager;

import com.aliyun.odps.studio.component.control.BackgroundTask;
import com.aliyun.odps.studio.component.control.TaskRunner;

public class StudioTaskManager {

    private volatile TaskRunner taskRunner;
    private static final StudioTaskManager INSTANCE = new StudioTaskManager();

    private StudioTaskManager() {
    }

    public static StudioTaskManager getInstance() {
        return INSTANCE;
    }

    public void init(TaskRunner taskrunner) {
        this.taskRunner = taskrunner;
    }

    /**
     * Throws NullPointerException if called before init.
     */
    public void runBackgroundTask(BackgroundTask task) {
        taskRunner.runBackgroundTask(task);
    }

}

/*
 * Executes BackgroundTask objects, and StudioTaskManager forwards every submitted task to one
 * implementation.
 */
package com.aliyun.odps.studio.component.control;

public interface TaskRunner {

    void runBackgroundTask(BackgroundTask task);

}

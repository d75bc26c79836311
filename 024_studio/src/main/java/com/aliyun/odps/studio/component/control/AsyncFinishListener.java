/*
 * Callback for asynchronous work: implementers must supply taskFinished(result), both taskError
 * overloads default to logging through the shared studio logger, and the timestamped taskFinished
 * drops its timestamp and forwards the result.
 */
package com.aliyun.odps.studio.component.control;

import com.aliyun.odps.studio.component.manager.StudioManager;

public interface AsyncFinishListener<T> {

    void taskFinished(T result);

    default void taskError(Exception ex) {
        StudioManager.getInstance().getStudioLogger().error(AsyncFinishListener.class, "", ex);
    }

    default void taskError(Throwable throwable) {
        StudioManager.getInstance().getStudioLogger().error(AsyncFinishListener.class, "", throwable);
    }

    default void taskFinished(long timeStamp, T result) {
        taskFinished(result);
    }
}

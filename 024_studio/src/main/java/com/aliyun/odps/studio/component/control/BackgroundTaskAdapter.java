/*
 * Lets subclasses override only the hooks they need, because run and onFinish default to doing
 * nothing.
 */
package com.aliyun.odps.studio.component.control;

public abstract class BackgroundTaskAdapter extends BackgroundTask {

    @Override
    public void onFinish(){}

    @Override
    public void run(ProgressIndicator indicator){}

    public BackgroundTaskAdapter(String taskName) {
        super(taskName);
    }
}

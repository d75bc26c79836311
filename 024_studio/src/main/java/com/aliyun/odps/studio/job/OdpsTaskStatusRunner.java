/*
 * Reads the task statuses of one SDK Instance, hands their collection to the listener and returns
 * it. On any exception the listener gets the error and call returns null. The listener is used
 * without a null check, so one must always be supplied.
 */
package com.aliyun.odps.studio.job;

import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;

import java.util.Collection;
import java.util.concurrent.Callable;

public class OdpsTaskStatusRunner implements Callable<Collection<Instance.TaskStatus>> {
    private Instance _instance;
    private AsyncFinishListener<Collection<Instance.TaskStatus>> _callback;

    public OdpsTaskStatusRunner(Instance instance, AsyncFinishListener<Collection<Instance.TaskStatus>> callback) {
        _instance = instance;
        _callback = callback;
    }

    @Override
    public Collection<Instance.TaskStatus> call() throws Exception {
        try {
            Collection<Instance.TaskStatus> statuses = _instance.getTaskStatus().values();
            _callback.taskFinished(statuses);
            return statuses;
        }catch(Exception e){
            _callback.taskError(e);
            return null;
        }
    }
}

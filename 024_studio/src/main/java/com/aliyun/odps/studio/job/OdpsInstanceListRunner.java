/*
 * Loads job instances through the SDK on whatever thread runs this Callable, optionally narrowed
 * by an InstanceFilter such as the one JobFilter.toInstanceFilter builds. It drains the instance
 * iterator into a list, reports either the list or the error to the AsyncFinishListener, and also
 * returns the list.
 */
package com.aliyun.odps.studio.job;

import com.aliyun.odps.Instance;
import com.aliyun.odps.InstanceFilter;
import com.aliyun.odps.Odps;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.model.NotNull;
import com.aliyun.odps.studio.component.model.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class OdpsInstanceListRunner implements Callable<List<Instance>> {
    private Odps _sdkOdps;
    private InstanceFilter _filter;
    private AsyncFinishListener<List<Instance>> _callback;

    public OdpsInstanceListRunner(@NotNull Odps sdkOdps,
                                  @Nullable InstanceFilter instanceFilter,
                                  @NotNull AsyncFinishListener<List<Instance>> callback) {
        _sdkOdps = sdkOdps;
        _filter = instanceFilter;
        _callback = callback;
    }

    @Override
    public List<Instance> call() throws Exception {
        List<Instance> result = new ArrayList<>();
        // The client's read timeout is captured here and written back in the finally block, so the
        // shared Odps client leaves this call with the same timeout it came in with.
        int originReadTimeout = _sdkOdps.getRestClient().getReadTimeout();
        try {
            Iterator<Instance> instances;
            if (_filter != null) {
                instances = _sdkOdps.instances().iterator(_filter);
            } else {
                instances = _sdkOdps.instances().iterator();
            }
            // Thread.interrupted clears the interrupt flag as it checks it; an interrupted task
            // stops early and still reports the instances read so far as a finished result.
            while (instances.hasNext() && !Thread.interrupted()) {
                result.add(instances.next());
            }
            if (_callback != null) {
                // Passes System.nanoTime as the first argument, next to the list.
                _callback.taskFinished(System.nanoTime(), result);
            }
        } catch (Exception e) {
            // After an error the listener gets only the exception, while the partial list is still
            // returned to the caller.
            if (_callback != null) {
                _callback.taskError(e);
            }
        } finally {
            _sdkOdps.getRestClient().setReadTimeout(originReadTimeout);
        }
        return result;
    }
}

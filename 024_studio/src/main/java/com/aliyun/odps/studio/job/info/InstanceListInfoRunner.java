/*
 * Lists project instances in the background as a Callable. call builds an instance filter from the
 * owner-only flag, time range and status, walks the SDK instance iterator, and keeps the instances
 * that match the optional text filter. An optional listener receives either taskFinished with the
 * list or taskError with the exception. call also returns the list, which holds only what was
 * collected if iteration stopped early.
 */
package com.aliyun.odps.studio.job.info;

import com.aliyun.odps.Instance;
import com.aliyun.odps.InstanceFilter;
import com.aliyun.odps.Odps;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class InstanceListInfoRunner implements Callable<List<Instance>> {
    private Odps odps;
    private Date from;
    private Date end;
    private boolean ownerOnly;
    private Instance.Status status;
    private String instFilter;

    private AsyncFinishListener<List<Instance>> listener;

    public InstanceListInfoRunner(
            Odps odps,
            Date from, Date end, boolean ownerOnly,
            Instance.Status status, String instFilter,
            AsyncFinishListener<List<Instance>> listener) {
        this.odps = odps;
        this.from = from;
        this.end = end;
        this.ownerOnly = ownerOnly;
        this.status = status;
        this.listener = listener;
        this.instFilter = instFilter;
    }

    @Override
    public List<Instance> call() {

        InstanceFilter filter = new InstanceFilter();
        filter.setOnlyOwner(ownerOnly);
        filter.setFromTime(from);
        filter.setEndTime(end);
        filter.setStatus(status);

        List<Instance> result = new ArrayList<>();
        // The client's read timeout is saved here and restored in finally on every path, because
        // the listing changes it on the client shared through the Odps object.
        int originReadTimeout = odps.getRestClient().getReadTimeout();
        try {
            odps.getRestClient().setReadTimeout(2);
            Iterator<Instance> instances = odps.instances().iterator(filter);

            // Thread.interrupted clears the interrupt flag as it checks it. An interrupt therefore
            // ends the loop early, and the items collected so far are still reported as finished.
            while (instances.hasNext() && !Thread.interrupted()) {
                Instance inst = instances.next();
                // A null filter accepts every instance. Otherwise an instance matches when its id
                // starts with the text or its owner contains it; for example, the filter abc keeps
                // id abc123 and owner xabcx.
                if ((null == instFilter) ||
                        inst.getId().startsWith(instFilter) ||
                        inst.getOwner().contains(instFilter)) {
                    result.add(inst);
                }
            }
            if (listener != null) {
                listener.taskFinished(result);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.taskError(e);
            }
        } finally {
            odps.getRestClient().setReadTimeout(originReadTimeout);
        }
        return result;
    }
}

/*
 * Fetches queueing information for job instances through the SDK and then narrows the results
 * locally. One constructor takes separate criteria (time window, owner flag, status and a text
 * filter) that call turns into an InstanceFilter. The other takes an InstanceFilter directly and
 * leaves the window and text filter unset. The list, or the error, goes to the listener, and the
 * list is also returned.
 */
package com.aliyun.odps.studio.job;

import com.aliyun.odps.Instance;
import com.aliyun.odps.InstanceFilter;
import com.aliyun.odps.Odps;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class OdpsInstanceQueueRunner implements Callable<List<Instance.InstanceQueueingInfo>> {
    private Odps odps;
    private Date from;
    private Date end;
    private boolean ownerOnly;
    private Instance.Status status;
    /**
     * Sent as the quota index of the server filter and, when both time bounds are set, also
     * matched against each result's id, job name and user account.
     */
    private String instFilter;
    private AsyncFinishListener<List<Instance.InstanceQueueingInfo>> listener;
    private InstanceFilter filter;

    public OdpsInstanceQueueRunner(Odps odps, Date from, Date end, boolean ownerOnly,
                                   Instance.Status status, String instFilter,
                                   AsyncFinishListener<List<Instance.InstanceQueueingInfo>> listener) {
        this.odps       = odps;
        this.from       = from;
        this.end        = end;
        this.ownerOnly  = ownerOnly;
        this.status     = status;
        this.listener   = listener;
        this.instFilter = instFilter;
    }

    public OdpsInstanceQueueRunner(Odps odps,
                                   InstanceFilter instanceFilter,
                                   AsyncFinishListener<List<Instance.InstanceQueueingInfo>> callback) {
        this.odps       = odps;
        this.filter     = instanceFilter;
        this.listener   = callback;
    }

    @Override
    public List<Instance.InstanceQueueingInfo> call(){
        // The first constructor's criteria become the filter of the query below.
        if(filter == null){
            filter = new InstanceFilter();
            filter.setOnlyOwner(ownerOnly);
            filter.setFromTime(from);
            filter.setEndTime(end);
            filter.setStatus(status);
            if(null != instFilter){
                filter.setQuotaIndex(instFilter);
            }
        }
        List<Instance.InstanceQueueingInfo> result = new ArrayList<>();
        int originReadTimeout = odps.getRestClient().getReadTimeout();
        try {
            // The read timeout is lowered to 2 for this query only and restored in finally,
            // because the RestClient belongs to the shared Odps object.
            odps.getRestClient().setReadTimeout(2);
            Iterator<Instance.InstanceQueueingInfo> jobList =  odps.instances().iteratorQueueing(filter);
            while (jobList.hasNext() && !Thread.interrupted()) {
                Instance.InstanceQueueingInfo inst = jobList.next();
                // The local check runs only when both from and end are set. If either is missing,
                // as with the InstanceFilter constructor, every returned entry is kept with no
                // text check.
                if(null!=from && null!=end){
                    // Both bounds are inclusive, so an entry that started exactly at from or at
                    // end is kept.
                    if(inst.getStartTime().compareTo(from) >=0 && inst.getStartTime().compareTo(end) <=0){
                        // With instFilter "abc", an entry passes if its id or job name starts with
                        // "abc" or its user account contains "abc" anywhere; a null job name is
                        // skipped rather than dereferenced.
                        if(null == instFilter ||
                                inst.getId().startsWith(instFilter) ||
                                ((inst.getJobName() != null) && inst.getJobName().startsWith(instFilter)) ||
                                inst.getUserAccount().contains(instFilter)){

                            result.add(inst);
                        }
                    }
                }else{
                    result.add(inst);
                }
            }
            if(null != listener) {
                listener.taskFinished(result);
            }
        }catch(Exception e) {
            if(null != listener) {
                listener.taskError(e);
            }
        } finally {
            odps.getRestClient().setReadTimeout(originReadTimeout);
        }
        return result;
    }
}

/*
 * Keeps a set of queue listeners for each project-and-quota key and polls the running-instance
 * queue for every key that has at least one listener. registerListener and unregisterListener are
 * synchronized on the service and share two things: a multimap of listeners and a map of scheduled
 * tasks. The first listener for a key schedules a JobQueueUpdater, and removing the last listener
 * cancels it. Each updater fetches running instances through the SDK wrapper and passes the result
 * to the key's listeners that are not paused. loadQueueList does a single unscheduled fetch for a
 * caller-supplied callback.
 */
package com.aliyun.odps.studio.job.queue;

import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.util.JobQueueUtils;
import com.aliyun.odps.studio.integration.sdk.OdpsSdkWrapper;
import com.aliyun.odps.studio.job.info.InstanceQueueInfo;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.google.common.collect.HashMultimap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class JobQueueService {

    /**
     * Both the delay before the first poll and the interval between polls, in seconds, as passed
     * to scheduleAtFixedRate.
     */
    private static int AUTO_UPDATE_PERIOD = 10;

    private ScheduledExecutorService threadPool;

    // (QuotaUniqueKey -> UpdateThread)
    private Map<String, ScheduledFuture> updateThreadCache = new HashMap<>();

    // (QuotaUniqueKey -> QueueUpdateListener)
    private HashMultimap<String, QueueUpdateListener> listenersMultimap = HashMultimap.create();

    public JobQueueService() {
        // One scheduler thread runs the run method of every scheduled updater, one at a time.
        threadPool = Executors.newScheduledThreadPool(1);
    }

    public synchronized void registerListener(StudioOdpsProject odpsProject, String quotaId,
                                              InstanceQueueInfo queueInfo, QueueUpdateListener listener) {
        String uniqueKey = JobQueueUtils.quotaUniqueKey(odpsProject, quotaId);

        // Only the first listener for a key starts polling, so the filter comes from the first
        // caller's queueInfo; later callers' queueInfo is ignored.
        if (listenersMultimap.get(uniqueKey).isEmpty()) {
            listenersMultimap.put(uniqueKey, listener);

            String queueFilter = null;
            // The filter is quotaGroupId@clusterId only when both parts are non-null, e.g. group
            // g1 and cluster c1 give g1@c1; otherwise null is passed as the filter.
            if (null != queueInfo.getClusterId() && null != queueInfo.getQuotaGroupId()) {
                queueFilter = queueInfo.getQuotaGroupId() + "@" + queueInfo.getClusterId();
            }
            this.startAutoUpdate(odpsProject, quotaId, queueFilter);

        } else {
            // HashMultimap keeps one copy of each key-listener pair, so registering the same
            // listener twice adds nothing, and a single unregister removes it.
            listenersMultimap.put(uniqueKey, listener);
        }
    }

    public synchronized void unregisterListener(StudioOdpsProject odpsProject, String quotaId,
                                                QueueUpdateListener listener) {
        String uniqueKey = JobQueueUtils.quotaUniqueKey(odpsProject, quotaId);

        listenersMultimap.remove(uniqueKey, listener);
        // Polling stops once the last listener leaves. For a key that never had listeners,
        // stopAutoUpdate finds no cached task and does nothing.
        if (listenersMultimap.get(uniqueKey).isEmpty()) {
            this.stopAutoUpdate(uniqueKey);
        }
    }

    /**
     * Not synchronized and touches no shared state; it builds its own wrapper, uses the same
     * group@cluster filter rule as registerListener, and asks for RUNNING instances only.
     */
    public void loadQueueList(StudioOdpsProject odpsProject, String quotaGroup, String clusterName,
                              AsyncFinishListener<List<Instance.InstanceQueueingInfo>> listener) {
        OdpsSdkWrapper sdkWrapper = new OdpsSdkWrapper(odpsProject);
        String instFilter = null;
        if (null != quotaGroup && null != clusterName) {
            instFilter = quotaGroup + "@" + clusterName;
        }
        sdkWrapper.getJobQueueList(null, null, false, Instance.Status.RUNNING,
                instFilter, listener);
    }

    private void startAutoUpdate(StudioOdpsProject odpsProject, String displayName, String queueFilter) {
        // The first run comes one period after scheduling, then one every period; with fixed-rate
        // scheduling, a run that throws suppresses all later runs of that task.
        ScheduledFuture future = threadPool.scheduleAtFixedRate(new JobQueueUpdater(odpsProject, displayName, queueFilter),
                AUTO_UPDATE_PERIOD, AUTO_UPDATE_PERIOD, TimeUnit.SECONDS);
        // The key is recomputed from the same project and quota ID that registerListener used, so
        // it matches the multimap key that unregisterListener later checks.
        updateThreadCache.put(JobQueueUtils.quotaUniqueKey(odpsProject, displayName), future);
    }

    private void stopAutoUpdate(String uniqueKey) {
        ScheduledFuture future = updateThreadCache.remove(uniqueKey);
        if (null != future) {
            try {
                // cancel(false) does not interrupt a run already in progress. That run's callback
                // still snapshots listeners under the lock, so after the last unregister it finds
                // none to notify.
                future.cancel(false);
            } catch (Exception ex) {
                // IGNORE
            }
        }
    }

    /**
     * Runs on the scheduler thread; the callback copies the quota's listeners under the service lock
     * and notifies them outside it.
     */
    private class JobQueueUpdater implements Runnable {

        private StudioOdpsProject odpsProject;
        private String quotaId;
        private String queueFilter;

        public JobQueueUpdater(StudioOdpsProject odpsProject, String quotaId, String queueFilter) {
            this.odpsProject = odpsProject;
            this.quotaId = quotaId;
            this.queueFilter = queueFilter;
        }

        @Override
        public void run() {
            // Builds a fresh wrapper on each tick; results reach listeners only through the
            // callback below.
            OdpsSdkWrapper sdkWrapper = new OdpsSdkWrapper(this.odpsProject);
            sdkWrapper.getJobQueueList(null, null, false, Instance.Status.RUNNING,
                    this.queueFilter, result -> {

                        Set<QueueUpdateListener> listeners;
                        synchronized (JobQueueService.this) {
                            listeners = new HashSet<>(
                                    listenersMultimap.get(JobQueueUtils.quotaUniqueKey(odpsProject, quotaId)));
                        }

                        for (QueueUpdateListener item : listeners) {
                            // If current listener is not be set as pause, continue updating
                            if (QueueListenerStatus.PAUSE != item.getListenerStatus(odpsProject, quotaId)) {
                                item.queueListUpdated(odpsProject, quotaId, result);
                            }
                        }
                    });
        }
    }
}

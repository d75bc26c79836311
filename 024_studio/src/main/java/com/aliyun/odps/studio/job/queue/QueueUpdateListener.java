/*
 * Receives periodic queue results for a project and quota, and reports its status so the poller
 * can skip paused listeners.
 */
package com.aliyun.odps.studio.job.queue;

import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

import java.util.List;

public interface QueueUpdateListener {

    QueueListenerStatus getListenerStatus(StudioOdpsProject odpsProject, String quotaId);

    void queueListUpdated(StudioOdpsProject odpsProject, String quotaId, List<Instance.InstanceQueueingInfo> queueItems);
}

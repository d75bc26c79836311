/*
 * Contract between the job queue views and their owner: it opens or builds a queue detail view for
 * a project and an instance's queue info, receives close and focus changes keyed by project and
 * quota group ID, and updates the selected waiting instance.
 */
package com.aliyun.odps.studio.job.queue;

import com.aliyun.odps.studio.job.info.InstanceQueueInfo;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

public interface JobQueueController {
    /**
     * open the job queue view with project name, quota_group_id, and instance id.
     */
    void openQueueView(StudioOdpsProject project, InstanceQueueInfo instanceQueueInfo);

    JobQueueDetailView createViewComponent(StudioOdpsProject project, InstanceQueueInfo instanceQueueInfo);

    void viewClosed(StudioOdpsProject project, String quotaGroupId);

    void viewFocusLost(StudioOdpsProject project, String quotaGroupId);

    void viewFocusGain(StudioOdpsProject project, String quotaGroupId);

    void updateSelectWaitInstance(String instId);
}

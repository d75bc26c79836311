/*
 * Refreshes an instance's task detail and stage progress and pushes them to
 * InstanceDetailManager.scheduleProgressUpdate. While the instance is neither terminated nor
 * suspended, the detail is loaded once and reused until it lists jobs; in either final state it is
 * reloaded on every run. A StudioOdpsException logs a warning and suspends the task. A
 * FileSystemInstance stops its own schedule after the run.
 */
package com.aliyun.odps.studio.intellij.job.manager;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.intellij.job.InstanceDetailEditor;
import com.aliyun.odps.studio.job.ScheduleTask;
import com.aliyun.odps.studio.job.info.OdpsTaskDetail;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.StageProgressEx;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.aliyun.odps.studio.job.odps.server.FileSystemInstance;
import com.aliyun.odps.studio.job.submit.StudioJobNodeProgress;

import java.util.List;

public class InstanceProgressTask extends ScheduleTask {

    private InstanceDetailManager manager;
    private InstanceEx instance;

    /**
     * Kept across runs and fed each new progress list; the same object is handed to the manager.
     */
    private StudioJobNodeProgress studioJobNodeProgress = new StudioJobNodeProgress();
    private OdpsTaskDetail odpsTaskDetail;

    public InstanceProgressTask(String taskName,
                                InstanceDetailManager manager,
                                InstanceEx instance) {
        super(taskName);
        this.instance = instance;
        this.manager = manager;
    }

    @Override
    protected void doProcess() {
        try {
            String status = instance.getStatus().toString();
            if (!isTerminated(status)) {
                if (odpsTaskDetail == null || CollectionsUtil.isEmpty(odpsTaskDetail.getJobs())) {
                    odpsTaskDetail = InstanceUtil.loadInstanceDetail2FromServer(instance);
                }
            } else {
                odpsTaskDetail = InstanceUtil.loadInstanceDetail2FromServer(instance);
            }

            String taskName = instance.getTaskName();
            if (StringUtil.isBlank(taskName)) {
                // Without a task name no progress is queried, and this return also skips the
                // FileSystemInstance stop check below.
                return;
            }

            List<StageProgressEx> progresses = instance.getTaskProgress(taskName);
            // In a final state the push always happens, and short-circuit evaluation skips update;
            // otherwise the push happens only when update returns true.
            if (isTerminated(status) || (studioJobNodeProgress.update(progresses))) {
                manager.scheduleProgressUpdate(instance, odpsTaskDetail, studioJobNodeProgress, status);
            }
        } catch (StudioOdpsException e) {
            StudioManager.getInstance().getStudioLogger().warn(InstanceProgressTask.class, "update instance progress failed.", e);
            setSuspend(true);
        }

        if (instance instanceof FileSystemInstance) {
            InstanceDetailEditor editor = manager.instanceViewMap.get(instance.getId());
            StudioManager.getInstance().getInstanceDataUpdater().stopScheduleTaskByName(editor, getTaskName());
        }
    }

    /**
     * SUSPENDED counts as final alongside TERMINATED, compared ignoring case.
     */
    private boolean isTerminated(String status) {
        return "TERMINATED".equalsIgnoreCase(status)
                || "SUSPENDED".equalsIgnoreCase(status);
    }
}

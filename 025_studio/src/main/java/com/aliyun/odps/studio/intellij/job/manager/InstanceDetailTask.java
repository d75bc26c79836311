/*
 * Loads an instance's task detail from the server and passes it, with the project and current
 * status, to InstanceDetailManager.scheduleTaskUpdate. A failed load is reported through
 * scheduleTaskFailed and logged, and the update still runs with a null detail. Once a detail has
 * been found, a suspended task skips its runs. For a FileSystemInstance the task stops its own
 * schedule after running.
 */
package com.aliyun.odps.studio.intellij.job.manager;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.intellij.job.InstanceDetailEditor;
import com.aliyun.odps.studio.job.ScheduleTask;
import com.aliyun.odps.studio.job.info.OdpsTaskDetail;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.server.FileSystemInstance;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

public class InstanceDetailTask extends ScheduleTask {

    private InstanceDetailManager manager;
    private InstanceEx instanceEx;
    private StudioOdpsProject odpsProject;
    /**
     * Volatile so a value set in one run is visible when later runs happen on other threads.
     */
    private volatile boolean findDetails = false;

    public InstanceDetailTask(String taskName,
                              InstanceDetailManager manager, InstanceEx instanceEx, StudioOdpsProject odpsProject) {
        super(taskName);
        this.instanceEx = instanceEx;
        this.manager = manager;
        this.odpsProject = odpsProject;

    }

    @Override
    public void run() {
        // A suspended task still runs until a detail has been loaded; only both conditions
        // together skip the run.
        if (isSuspended() && findDetails) {
            return;
        }

        doProcess();
        if (instanceEx instanceof FileSystemInstance) {
            InstanceDetailEditor editor = manager.instanceViewMap.get(instanceEx.getId());
            StudioManager.getInstance().getInstanceDataUpdater().stopScheduleTaskByName(editor, getTaskName());
        }
    }


    @Override
    public void doProcess() {
        OdpsTaskDetail taskDetail = null;
        try {
            taskDetail = InstanceUtil.loadInstanceDetail2FromServer(instanceEx);
        } catch (Exception e) {
            manager.scheduleTaskFailed(instanceEx, e);
            StudioManager.getInstance().getStudioLogger().warn(InstanceDetailTask.class,
                    "get task detail2 by progress scheduler fialed, error: " + e.getMessage(), e);
        }

        if (taskDetail != null) {
            findDetails = true;
        }
        manager.scheduleTaskUpdate(instanceEx, odpsProject, taskDetail, instanceEx.getStatus());
    }
}

/*
 * Shows the sub-status history of the selected job instance in a dialog. It uses the recorded
 * history list when there is one. Otherwise it builds a one-entry list from the current
 * sub-status. The action is visible only when at least one of the two exists, and viewHistory
 * opens the dialog for any non-null list.
 */
package com.aliyun.odps.studio.intellij.job.action;

import com.aliyun.odps.studio.common.StudioOdpsInfo;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.StudioDataKeys;
import com.aliyun.odps.studio.intellij.job.ui.basic.JobSubStatusDialog;
import com.aliyun.odps.studio.job.info.InstanceInfo;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public class ViewJobSubStatusAction extends AnAction {
    public ViewJobSubStatusAction() {
        super(IntelliJStudioBundle.get("action.jobList.viewSubStatus.text"));
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        // Usage is recorded before the instance is checked, so the count includes runs with no
        // instance.
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.JOB_EXPLORER_VIEW_SUB_STATUS);

        InstanceInfo instanceInfo = e.getData(StudioDataKeys.INSTANCE_INFO);
        if (instanceInfo != null) {
            List<StudioOdpsInfo.SubStatus> subStatusList = instanceInfo.getSubStatusHistoryList();
            // With no history, for example when only a current sub-status is known, a one-item
            // list is built so the dialog still has something to show. If both are null, the list
            // stays null and viewHistory shows nothing.
            if (subStatusList == null && instanceInfo.getSubStatus() != null) {
                subStatusList = new ArrayList<>();
                subStatusList.add(instanceInfo.getSubStatus());
            }

            viewHistory(e.getProject(), instanceInfo.getName(), subStatusList);
        }
    }

    @Override
    public void update(AnActionEvent e) {
        InstanceInfo instanceInfo = e.getData(StudioDataKeys.INSTANCE_INFO);
        // The action is visible when either source of sub-status data exists, which is the same
        // condition under which actionPerformed ends up with a non-null list.
        if (instanceInfo != null
                && (instanceInfo.getSubStatus() != null || instanceInfo.getSubStatusHistoryList() != null)) {
            e.getPresentation().setVisible(true);
        } else {
            e.getPresentation().setVisible(false);
        }
    }

    /**
     * Opens the dialog for the given list and does nothing for a null list. It is public and
     * static, so it can be called without an action event.
     */
    public static void viewHistory(Project project, String jobName, List<StudioOdpsInfo.SubStatus> subStatusList) {
        if (subStatusList != null) {
            new JobSubStatusDialog(project, jobName, subStatusList).show();
        }
    }
}

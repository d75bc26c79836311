/*
 * Reloads the job list when the action runs, after recording the usage for statistics.
 */
package com.aliyun.odps.studio.intellij.job.action;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.job.ui.list.JobListTableView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class JobRefreshAction extends AnAction {
    public JobRefreshAction() {
        super(IntelliJStudioBundle.get("action.jobList.refresh.text"));
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.JOB_EXPLORER_REFRESH_JOB);
        // Unlike the export action, the table is looked up through ConfigUtil for the current
        // project rather than read from the action's data context. If no table is found, nothing
        // is refreshed.
        JobListTableView listTableView = ConfigUtil.getJobListTableView(e.getProject());
        if (listTableView != null) {
            listTableView.refreshJobList();
        }
    }
}

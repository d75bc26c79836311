/*
 * Hands the job list table to the studio UI's grid export when the action runs, after recording
 * the usage for statistics.
 */
package com.aliyun.odps.studio.intellij.job.action;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.StudioDataKeys;
import com.aliyun.odps.studio.intellij.job.ui.list.JobListTableView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class ExportJobListAction extends AnAction {
    public ExportJobListAction() {
        super(IntelliJStudioBundle.get("action.jobList.export.text"));
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.JOB_EXPLORER_EXPORT_JOB_LIST);
        // The table comes from the action's data context. When it is absent, the usage is still
        // counted but nothing is exported.
        JobListTableView listTableView = e.getData(StudioDataKeys.JOB_LIST_TABLE_VIEW);
        if (listTableView != null) {
            StudioUIManager.getInstance().getUI().exportGrid(listTableView);
        }
    }
}

/*
 * Offers a job list context action that opens the selected table cell's text in a viewer. It is
 * shown only while the job list view has a selected value. The view is passed as a JTable to
 * ViewCellTextAction and usage is recorded.
 */
package com.aliyun.odps.studio.intellij.job.action;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.ui.action.ViewCellTextAction;
import com.aliyun.odps.studio.component.util.UIUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.StudioDataKeys;
import com.aliyun.odps.studio.intellij.job.ui.list.JobListTableView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.JTable;

public class ViewJobCellAction extends AnAction {
    public ViewJobCellAction() {
        super(IntelliJStudioBundle.get("action.jobList.viewCell.text"));
    }

    @Override
    public void update(AnActionEvent e) {
        JobListTableView view = e.getData(StudioDataKeys.JOB_LIST_TABLE_VIEW);
        // The view comes from the data context and may be null. Whatever UIUtil returns for it
        // decides visibility, so the action is hidden when no cell value is selected.
        Object cell = UIUtil.getTableSelectedValue(view);
        e.getPresentation().setVisible(cell != null);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.JOB_EXPLORER_VIEW_JOB_CELL);
        // The job list view is passed to the shared cell viewer as a plain JTable.
        new ViewCellTextAction().doAction((JTable) e.getData(StudioDataKeys.JOB_LIST_TABLE_VIEW));
    }
}

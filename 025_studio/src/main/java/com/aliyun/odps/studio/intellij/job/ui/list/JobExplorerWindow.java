/*
 * Builds the job explorer panel, with a horizontal toolbar from a registered action group on top
 * and a scrollable JobListTableView below. The constructor installs the toolbar first and then the
 * content, and keeps the table so callers can reach it through getJobListTableView.
 */
package com.aliyun.odps.studio.intellij.job.ui.list;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.ui.ScrollPaneFactory;

import javax.swing.JScrollPane;

public class JobExplorerWindow extends SimpleToolWindowPanel {

    private JobListTableView jobListTableView;

    public JobExplorerWindow(Project project) {
        // Vertical layout with no border, which places the toolbar above the content.
        super(true, true);
        installToolbar();
        installContent(project);
    }

    private void installToolbar() {
        ActionManager actionManager = ActionManager.getInstance();
        DefaultActionGroup toolbarActions =
                (DefaultActionGroup) actionManager.getAction("JobExplorer.Toolbar");
        ActionToolbar toolbar = actionManager.createActionToolbar(
                "JobExplorer.Toolbar", toolbarActions, true);
        setToolbar(toolbar.getComponent());
    }

    private void installContent(Project project) {
        jobListTableView = new JobListTableView(project);
        JScrollPane table = ScrollPaneFactory.createScrollPane(jobListTableView, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        setContent(table);
    }

    public JobListTableView getJobListTableView() {
        return jobListTableView;
    }
}

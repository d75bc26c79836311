/*
 * Builds the job explorer tool window: a toolbar made from the action group registered as
 * "JobExplorer.Toolbar", over a scrollable JobListTableView. It subscribes to the ODPS_PROJECT
 * message-bus topic and keeps the most recent project it receives. Through DataProvider, getData
 * hands that project and the table view to toolbar actions. Until the first project event, getData
 * returns null for the project key.
 */
package com.aliyun.odps.studio.intellij.job;

import com.aliyun.odps.studio.intellij.StudioActionTopics;
import com.aliyun.odps.studio.intellij.StudioDataKeys;
import com.aliyun.odps.studio.intellij.project.action.OdpsProjectListener;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.jetbrains.annotations.Nullable;

public class JobExplorerWindow extends SimpleToolWindowPanel implements DataProvider {


    private StudioOdpsProject _odpsProject;
    private JobListTableView _jobListTableView;

    public JobExplorerWindow(Project project) {
        super(true, true);

        installToolbar();
        installContent(project);

        MessageBus bus = project.getMessageBus();
        MessageBusConnection connection = bus.connect();
        // Each event on the project's bus replaces the stored project, so getData always returns
        // the latest one published.
        connection.subscribe(StudioActionTopics.ODPS_PROJECT,
                (OdpsProjectListener) (e) -> {
                    _odpsProject = e.getOdpsProject();
                });
    }

    private void installToolbar() {
        ActionManager actionManager = ActionManager.getInstance();

        // The cast assumes the registered action is a DefaultActionGroup; any other type throws
        // ClassCastException while the window is being built.
        DefaultActionGroup toolbarActions = (DefaultActionGroup)
                actionManager.getAction("JobExplorer.Toolbar");
        ActionToolbar toolbar = actionManager.createActionToolbar("JobExplorer.Toolbar",
                toolbarActions, true);
        setToolbar(toolbar.getComponent());
    }

    private void installContent(Project project) {
        _jobListTableView = new JobListTableView(project);

        JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(_jobListTableView,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        setContent(scrollPane);
    }


    @Nullable
    @Override
    public Object getData(String dataId) {
        // Answers the two studio keys itself and leaves every other key to the base panel.
        if (StudioDataKeys.STUDIO_ODPS_PROJECT.is(dataId)) {
            return _odpsProject;
        }
        if (StudioDataKeys.JOB_LIST_TABLE_VIEW.is(dataId)) {
            return _jobListTableView;
        }
        return super.getData(dataId);
    }
}

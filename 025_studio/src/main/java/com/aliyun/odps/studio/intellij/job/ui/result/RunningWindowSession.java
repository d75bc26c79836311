/*
 * Builds the execution console for a job run: a tab pane with a running-info tab over the given
 * console and, when results are shown separately, a running-result tab. showInfo passes each node
 * update to both tabs. When the result tab exists, showInfo selects it when it shows results and
 * selects the info tab otherwise. The tab to focus is kept in focusComponent, which also answers
 * getPreferredFocusableComponent. Disposing the session disposes the console view.
 */
package com.aliyun.odps.studio.intellij.job.ui.result;

import com.aliyun.odps.studio.job.submit.StudioJobNode;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.project.Project;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.TabbedPaneWrapper;
import com.intellij.ui.tabs.TabInfo;

import java.awt.BorderLayout;
import java.awt.EventQueue;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class RunningWindowSession implements ExecutionConsole {
    private final Project myProject;
    private final ConsoleView consoleView;
    private final StudioOdpsProject odpsProject;
    private TabbedPaneWrapper myTabs;
    private JPanel myRootPanel;
    private RunningInfoTab runningInfoTab;
    /**
     * Null unless separateResult was true; showInfo checks for null before using it.
     */
    private RunningResultTab runningResultTab;
    /**
     * Component of the tab that should be selected; it starts as the info tab.
     */
    private JComponent focusComponent;

    public RunningWindowSession(@NotNull Project project,
                                @NotNull ConsoleView consoleView,
                                @NotNull StudioOdpsProject odpsProject,
                                boolean separateResult
    ) {
        myProject = project;
        this.odpsProject = odpsProject;
        this.consoleView = consoleView;
        initRunningTabs(separateResult);
    }

    private void initRunningTabs(boolean separateResult) {
        myTabs = new TabbedPaneWrapper(myProject);
        myTabs.getComponent().setBorder(IdeBorderFactory.createEmptyBorder(0, 2, 0, 0));

        runningInfoTab = new RunningInfoTab(consoleView, odpsProject);
        addTab(runningInfoTab.getTabInfo());

        if (separateResult) {
            runningResultTab = new RunningResultTab(myProject);
            addTab(runningResultTab.getTabInfo());
        }
        myRootPanel = new JPanel(new BorderLayout(0, 0));
        myRootPanel.add(myTabs.getComponent(), BorderLayout.CENTER);
        focusComponent = runningInfoTab.getTabInfo().getComponent();
    }

    private void addTab(@NotNull TabInfo tabInfo) {
        myTabs.addTab(tabInfo.getText(), tabInfo.getComponent());
    }

    public void showInfo(StudioJobNode node) {
        runningInfoTab.showInfo(node);

        if (runningResultTab != null) {
            boolean hasResult = runningResultTab.showInfo(node);
            JComponent newFocusComponent = hasResult ? runningResultTab.getTabInfo().getComponent()
                    : runningInfoTab.getTabInfo().getComponent();
            // The selected tab changes only when the target differs, so repeated updates do not
            // keep reselecting it. The selection is queued on the event thread.
            if (newFocusComponent != focusComponent) {
                focusComponent = newFocusComponent;
                EventQueue.invokeLater(() -> {
                    myTabs.setSelectedComponent(focusComponent);
                });
            }
        }
    }

    @Override
    public JComponent getComponent() {
        return myRootPanel;
    }

    @Override
    public JComponent getPreferredFocusableComponent() {
        return focusComponent;
    }

    @Override
    public void dispose() {
        consoleView.dispose();
    }
}

/*
 * Execution console that places a running-info tab, and optionally a separate result tab, in a
 * tabbed pane inside a root panel. showInfo sends each node update to the info tab and, when
 * present, to the result tab. It selects the result tab once a result is shown and the info tab
 * otherwise. dispose only disposes the console view it was given.
 */
package com.aliyun.odps.studio.intellij.job;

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

// 执行控制台
public class RunningWindowSession implements ExecutionConsole {
    private final Project myProject;
    private final ConsoleView consoleView;
    private final StudioOdpsProject odpsProject;  // ODPS项目的数据

    private TabbedPaneWrapper myTabs;
    private JPanel myRootPanel;
    private RunningInfoTab runningInfoTab;
    private RunningResultTab runningResultTab;
    private JComponent focusComponent;

    /**
     * separateResult decides whether a result tab is created; without it runningResultTab stays
     * null and results are not shown separately.
     */
    public RunningWindowSession(@NotNull Project project, @NotNull ConsoleView consoleView,
                                @NotNull StudioOdpsProject odpsProject,
                                boolean separateResult) {
        this.myProject = project;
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
            runningResultTab = new RunningResultTab();
            addTab(runningResultTab.getTabInfo());
        }
        myRootPanel = new JPanel(new BorderLayout(0, 0));
        myRootPanel.add(myTabs.getComponent(), BorderLayout.CENTER);

        // The info tab is the initial focus target and the reference point for later tab
        // switching.
        focusComponent = runningInfoTab.getTabInfo().getComponent();
    }

    private void addTab(@NotNull TabInfo tabInfo) {
        myTabs.addTab(tabInfo.getText(), tabInfo.getComponent());
    }

    /**
     * The info tab is always updated first. With a result tab, a node that produced a result moves
     * the selection to the result tab, and one that did not moves it back to the info tab. The
     * selection is only changed when the target differs, and it is changed later on the AWT event
     * queue.
     */
    public void showInfo(StudioJobNode node) {
        runningInfoTab.showInfo(node);
        if (runningResultTab != null) {
            boolean hasResult = runningResultTab.showInfo(node);
            JComponent newFocusComponent = hasResult ?
                    runningResultTab.getTabInfo().getComponent() :
                    runningInfoTab.getTabInfo().getComponent();
            if (newFocusComponent != focusComponent) {
                focusComponent = newFocusComponent;
                EventQueue.invokeLater(() -> myTabs.setSelectedComponent(focusComponent));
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

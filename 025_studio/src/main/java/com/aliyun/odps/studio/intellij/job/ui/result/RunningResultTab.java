/*
 * Wraps a RunningResultView in a "running result" tab. showInfo forwards a node to the view only
 * when its status reports success, and returns whether the view added any result.
 */
package com.aliyun.odps.studio.intellij.job.ui.result;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.job.submit.StudioJobNode;
import com.intellij.openapi.project.Project;
import com.intellij.ui.tabs.TabInfo;

import org.jetbrains.annotations.NotNull;

public class RunningResultTab {
    private final TabInfo myTabInfo;
    private final RunningResultView runningResultView;

    public RunningResultTab(Project project) {
        runningResultView = new RunningResultView(project);
        myTabInfo = new TabInfo(runningResultView);
        myTabInfo.setText(StudioBundle.msg("odps.sql.run.tab.runningResult"));
    }

    public boolean showInfo(StudioJobNode node) {
        boolean result = false;
        // A node that has not yet succeeded leaves the view untouched and reports false.
        if (node.getJobNodeStatus().isSuccess()) {
            result = runningResultView.show(node);
        }
        return result;
    }

    @NotNull
    public TabInfo getTabInfo() {
        return myTabInfo;
    }
}

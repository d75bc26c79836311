/*
 * Tab that shows a job node's result in a RunningResultView. showInfo passes only terminated nodes
 * to the view and returns whether the view now shows a result. When it does and a result table
 * exists, type-to-search is added to that table.
 */
package com.aliyun.odps.studio.intellij.job;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.job.ui.result.RunningResultView;
import com.aliyun.odps.studio.job.submit.StudioJobNode;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.tabs.TabInfo;

import org.jetbrains.annotations.NotNull;

public class RunningResultTab {
    private final TabInfo myTabInfo;
    private final RunningResultView runningResultView;

    public RunningResultTab() {
        runningResultView = new RunningResultView();
        myTabInfo = new TabInfo(runningResultView);
        myTabInfo.setText(StudioBundle.msg("odps.sql.run.tab.runningResult"));
    }

    public boolean showInfo(StudioJobNode node) {
        boolean result = false;
        if (node.getJobNodeStatus().isTerminated()) {
            result = runningResultView.showInfo(node);
            if (result && runningResultView.getResultTable() != null) {
                // Creating TableSpeedSearch attaches type-to-search to the table, so the instance
                // does not need to be kept.
                new TableSpeedSearch(runningResultView.getResultTable());
            }
        }
        return result;
    }

    @NotNull
    public TabInfo getTabInfo() {
        return myTabInfo;
    }
}

/*
 * Hosts five analysis tabs and feeds them all from one AnalysisData in refresh. It also acts as
 * the JobWebBridge for its web panes, turning page requests into InstanceActionListener calls or
 * timeline job switches. Tab changes are mirrored to an optional diff partner. Under the Chrome
 * engine, only the selected web pane keeps its browser shown.
 */
package com.aliyun.odps.studio.intellij.job.ui.analysis;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.intellij.component.ui.WebLazyLoadBase;
import com.aliyun.odps.studio.intellij.job.manager.InstanceService;
import com.aliyun.odps.studio.intellij.job.manager.JobDiffPartner;
import com.aliyun.odps.studio.intellij.job.manager.JobWebBridge;
import com.aliyun.odps.studio.intellij.job.ui.InstanceInfoView;
import com.aliyun.odps.studio.job.InstanceActionListener;
import com.aliyun.odps.studio.job.analysis.AnalysisData;
import com.intellij.ui.components.JBTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

public class InstanceAnalysisPane extends JPanel implements JobWebBridge {

    private InstanceActionListener actionListener;

    private JBTabbedPane tabbedPane = new JBTabbedPane();
    private AnalysisSummaryPane summaryPane;
    private InstanceTimelinePane timelinePane;
    private AnalysisWebPane scatterPane;
    private AnalysisWebPane dataSkewPane;
    private AnalysisWebPane longTailPane;

    public InstanceAnalysisPane(InstanceActionListener actionListener, JobDiffPartner diffPartner) {
        this.actionListener = actionListener;
        setLayout(new BorderLayout());
        summaryPane = new AnalysisSummaryPane(actionListener);
        // Passing this as the bridge sends clicks and job selections from the pages back to the
        // methods below.
        timelinePane = new InstanceTimelinePane(this);
        scatterPane = new AnalysisWebPane(this, "Scatter");
        dataSkewPane = new AnalysisWebPane(this, "DataSkew");
        longTailPane = new AnalysisWebPane(this, "LongTail");

        tabbedPane.add(StudioBundle.msg("jobExplorerView.analysisView.summary"), summaryPane);
        tabbedPane.add(StudioBundle.msg("jobExplorerView.analysisView.timeline"), timelinePane);
        tabbedPane.add(StudioBundle.msg("jobExplorerView.analysisView.scatter"), scatterPane);
        tabbedPane.add(StudioBundle.msg("jobExplorerView.analysisView.dataSkew"), dataSkewPane);
        tabbedPane.add(StudioBundle.msg("jobExplorerView.analysisView.longTail"), longTailPane);
        add(tabbedPane, BorderLayout.CENTER);
        // Runs on every change of the selected tab, including selections made through switchToTab.
        tabbedPane.addChangeListener(e -> {
            // With no diff partner, tab changes are not mirrored. The partner receives the
            // displayed, localized tab title rather than an index.
            if (diffPartner != null) {
                int tabIndex = tabbedPane.getSelectedIndex();
                // getSelectedIndex returns -1 when no tab is selected, and then nothing is
                // mirrored.
                if (tabIndex >= 0) {
                    String tabName = tabbedPane.getTitleAt(tabIndex);
                    diffPartner.switchToTab(InstanceInfoView.TabType.ANALYSIS, tabName);
                }
            }

            // Hides the browser of every unselected web pane and shows the selected one. The
            // summary pane is not a WebLazyLoadBase, so the instanceof checks skip it. Revalidate
            // and repaint then let the layout reflect the change.
            if (Environment.isChooseChromeEngine()) {
                Component selectedComp = tabbedPane.getSelectedComponent();
                for (Component comp : tabbedPane.getComponents()) {
                    if (comp != selectedComp && comp instanceof WebLazyLoadBase) {
                        ((WebLazyLoadBase<?>) comp).hideCef();
                    }
                }
                if (selectedComp instanceof WebLazyLoadBase) {
                    ((WebLazyLoadBase<?>) selectedComp).showCef();
                }
                tabbedPane.revalidate();
                tabbedPane.repaint();
            }
        });
    }

    /**
     * Selects a tab by its title through InstanceService.
     */
    public void switchToTab(String tabName) {
        InstanceService.switchTab(tabbedPane, tabName);
    }

    public void refresh(AnalysisData analysisData) {
        // The summary and the three web panes get the whole AnalysisData, while the timeline gets
        // only its timeline part.
        summaryPane.setViewData(analysisData);
        timelinePane.setViewData(analysisData.getTimelineData());
        scatterPane.setViewData(analysisData);
        dataSkewPane.setViewData(analysisData);
        longTailPane.setViewData(analysisData);
    }

    @Override
    public void showFuxiInstance(String fuxiJobId, String fuxiTaskId, String fuxiInstId) {
        // strip any leading "<prefix>/" from the task id
        int idx = fuxiTaskId.indexOf('/');
        // Example: "J1/Map_1" has the slash at index 2, so "Map_1" is passed on. An id without a
        // slash, or with the slash at index 0, is passed unchanged.
        String tempTaskId = fuxiTaskId;
        if (idx > 0) {
            tempTaskId = fuxiTaskId.substring(idx + 1);
        }
        actionListener.openFuxiInstanceDetail(fuxiJobId, tempTaskId, fuxiInstId);
    }

    @Override
    public void showFuxiTask(String fuxiJobId, String fuxiTaskId) {
        // The task id is passed through as given, with no prefix stripping.
        actionListener.openFuxiTaskDetail(fuxiJobId, fuxiTaskId);
    }

    @Override
    public void changeSelectedJob(String jobName) {
        // Redraws the timeline for the job the page selected.
        timelinePane.switchSelectedJob(jobName);
    }

    /**
     * Releases the four web-based panes owned by this view.
     */
    public void dispose() {
        timelinePane.dispose();
        scatterPane.dispose();
        dataSkewPane.dispose();
        longTailPane.dispose();
    }
}

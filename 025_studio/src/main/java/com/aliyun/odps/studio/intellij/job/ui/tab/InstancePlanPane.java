/*
 * Shows an instance's execution plan texts as editor tabs: lot, optimizer, pot and, when found
 * inside the pot text, hbo. refresh rebuilds every tab from an ExecutionPlanInfo after disposing
 * the previous editors. getVirtualFile maps the selected tab's title back to its editor. Tab
 * changes are forwarded to an optional diff partner so that a paired view can switch to the same
 * tab.
 */
package com.aliyun.odps.studio.intellij.job.ui.tab;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.job.manager.InstanceService;
import com.aliyun.odps.studio.intellij.job.manager.JobDiffPartner;
import com.aliyun.odps.studio.intellij.job.ui.InstanceInfoView;
import com.aliyun.odps.studio.job.info.ExecutionPlanInfo;
import com.aliyun.odps.studio.job.info.JSonSummaryParser;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBTabbedPane;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;

public class InstancePlanPane extends JPanel {
    /**
     * These titles serve both as tab labels and as the keys getVirtualFile matches against the
     * selected tab, so the lookup depends on them being distinct.
     */
    private static final String OPTIMIZER_TAB = StudioBundle.msg("jobExplorerView.optimizer.title");
    private static final String LOT_TAB = StudioBundle.msg("jobExplorerView.lot.title");
    private static final String POT_TAB = StudioBundle.msg("jobExplorerView.pot.title");
    private static final String HBO_TAB = StudioBundle.msg("jobExplorerView.hbo.title");

    private Project project;
    private String instanceId;
    private JBTabbedPane tabbedPane = new JBTabbedPane();

    private TextEditor lotEditor;
    private TextEditor optimizerEditor;
    private TextEditor potEditor;
    private TextEditor hboEditor;

    public InstancePlanPane(Project project, String instanceId, JobDiffPartner diffPartner) {
        this.project = project;
        this.instanceId = instanceId;
        setLayout(new BorderLayout());
        add(tabbedPane, BorderLayout.CENTER);

        // Fires on every selection change. Nothing is forwarded when there is no diff partner or
        // no selection, for example index -1 after removeAll.
        tabbedPane.addChangeListener(e -> {
            if (diffPartner != null) {
                int tabIndex = tabbedPane.getSelectedIndex();
                if (tabIndex >= 0) {
                    String tabName = tabbedPane.getTitleAt(tabIndex);
                    diffPartner.switchToTab(InstanceInfoView.TabType.PLAN, tabName);
                }
            }
        });
    }

    public void switchToTab(String tabName) {
        InstanceService.switchTab(tabbedPane, tabName);
    }

    public void refresh(ExecutionPlanInfo planInfo) {
        // Tabs are removed and the old editors disposed before new ones are made. A field may
        // still point to a disposed editor when the new plan lacks that section, but its tab is
        // then absent, so getVirtualFile cannot return it.
        tabbedPane.removeAll();
        dispose();
        List<String> lots = planInfo.getLogicalPlans();
        // Falls back to the mid lots when the logical plans are null or empty.
        if (lots == null || lots.isEmpty()) {
            lots = planInfo.getMidLots();
        }
        // Creation order sets tab order: lot, optimizer, pot, then hbo. Empty or blank sections
        // get no tab.
        createLot(lots);
        createOptimizer(planInfo.getOptimizerRelPlan());
        createPot(planInfo.getPots());
    }

    public VirtualFile getVirtualFile() {
        String tabName = InstanceService.getSelectedTabName(tabbedPane);
        // Returns null when no tab is selected or the title matches none of the four.
        if (OPTIMIZER_TAB.equals(tabName)) {
            return InstanceService.getEditorVirtualFile(optimizerEditor);
        } else if (LOT_TAB.equals(tabName)) {
            return InstanceService.getEditorVirtualFile(lotEditor);
        } else if (POT_TAB.equals(tabName)) {
            return InstanceService.getEditorVirtualFile(potEditor);
        } else if (HBO_TAB.equals(tabName)) {
            return InstanceService.getEditorVirtualFile(hboEditor);
        }
        return null;
    }

    private void createOptimizer(String relPlan) {
        if (StringUtil.isNotBlank(relPlan)) {
            optimizerEditor = InstanceService.createTextEditor(project, instanceId + " optimizer", relPlan);
            tabbedPane.add(OPTIMIZER_TAB, optimizerEditor.getComponent());
        }
    }

    private void createLot(List<String> lots) {
        if (lots != null && !lots.isEmpty()) {
            // The list is shown in its toString form, so ["a","b"] appears as "[a, b]".
            lotEditor = InstanceService.createTextEditor(project, instanceId + " lot", lots.toString());
            tabbedPane.add(LOT_TAB, lotEditor.getComponent());
        }
    }

    private void createPot(List<String> pots) {
        if (pots != null && !pots.isEmpty()) {
            String potString = pots.toString();
            potEditor = InstanceService.createTextEditor(project, instanceId + " pot", potString);
            tabbedPane.add(POT_TAB, potEditor.getComponent());

            // The hbo plan is searched for in the joined pot text, so an hbo tab can only exist
            // when a pot tab does.
            String hbo = JSonSummaryParser.findHboPlan(potString);
            if (StringUtil.isNotBlank(hbo)) {
                hboEditor = InstanceService.createJsonEditor(project, instanceId + " hbo", hbo);
                tabbedPane.add(HBO_TAB, hboEditor.getComponent());
            }
        }
    }

    /**
     * Releases all four editors. It is called by refresh before rebuilding and is also public for
     * the owner's cleanup.
     */
    public void dispose() {
        InstanceService.disposeEditor(optimizerEditor);
        InstanceService.disposeEditor(lotEditor);
        InstanceService.disposeEditor(potEditor);
        InstanceService.disposeEditor(hboEditor);
    }
}

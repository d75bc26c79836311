/*
 * Shows a job instance's plain-text summary and its JSON summary as tabs, each tab backed by an
 * editor that InstanceService creates. refresh empties the tab pane, disposes the editors from the
 * previous call, and then rebuilds only the tabs whose text is not blank, so either tab may be
 * missing. When a diff partner is given, each change of tab selection is forwarded to it by tab
 * title so a paired view can follow, and switchToTab is the incoming side of that link.
 * getVirtualFile returns the file behind whichever tab is currently selected.
 */
package com.aliyun.odps.studio.intellij.job.ui.tab;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.job.manager.InstanceService;
import com.aliyun.odps.studio.intellij.job.manager.JobDiffPartner;
import com.aliyun.odps.studio.intellij.job.ui.InstanceInfoView;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBTabbedPane;

import java.awt.BorderLayout;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JPanel;

public class InstanceSummaryPane extends JPanel {
    /**
     * Non-greedily captures the body of the "pots" array up to the following "profileInfo" key;
     * [\w\W] matches any character, including newlines, so an array that spans several lines is
     * still captured.
     */
    private static final Pattern POTS_PATTERN = Pattern.compile("\"pots\": \\[([\\w\\W]*?)\\],\\s*\"profileInfo\"");

    private static final String SUMMARY_TAB = StudioBundle.msg("jobEditor.tab.summary");
    private static final String JSON_TAB = StudioBundle.msg("jobEditor.tab.jsonSummary");

    private Project project;
    private String instanceId;

    private JBTabbedPane tabbedPane = new JBTabbedPane();
    private TextEditor summaryEditor;
    private TextEditor jsonSummaryEditor;

    public InstanceSummaryPane(Project project, String instanceId, JobDiffPartner diffPartner) {
        this.project = project;
        this.instanceId = instanceId;

        setLayout(new BorderLayout());
        add(tabbedPane, BorderLayout.CENTER);

        // The selected index is -1 once removeAll has emptied the pane, so the check below keeps
        // getTitleAt from being called with an invalid index.
        tabbedPane.addChangeListener(e -> {
            if (diffPartner != null) {
                int tabIndex = tabbedPane.getSelectedIndex();
                if (tabIndex >= 0) {
                    String tabName = tabbedPane.getTitleAt(tabIndex);
                    diffPartner.switchToTab(InstanceInfoView.TabType.SUMMARY, tabName);
                }
            }
        });
    }

    public void switchToTab(String tabName) {
        InstanceService.switchTab(tabbedPane, tabName);
    }

    public void refresh(String summary, String jsonSummary) {
        // Removes the old components and then disposes the editors created by the previous
        // refresh, before the create methods assign new editors to the fields.
        tabbedPane.removeAll();
        dispose();

        createSummary(summary);
        createJsonSummary(jsonSummary);
    }

    /**
     * Returns null when no tab is selected or when the selected title matches neither tab
     * constant.
     */
    public VirtualFile getVirtualFile() {
        String tabName = InstanceService.getSelectedTabName(tabbedPane);
        if (SUMMARY_TAB.equals(tabName)) {
            return InstanceService.getEditorVirtualFile(summaryEditor);
        } else if (JSON_TAB.equals(tabName)) {
            return InstanceService.getEditorVirtualFile(jsonSummaryEditor);
        }
        return null;
    }

    private void createSummary(String summary) {
        if (StringUtil.isNotBlank(summary)) {
            summaryEditor = InstanceService.createTextEditor(project, instanceId + " summary", summary);
            tabbedPane.add(SUMMARY_TAB, summaryEditor.getComponent());
        }
    }

    public void createJsonSummary(String jsonSummary) {
        if (StringUtil.isNotBlank(jsonSummary)) {
            Matcher matcher = POTS_PATTERN.matcher(jsonSummary);
            // Example: for `"pots": [ "a" ], "profileInfo"` group 1 is ` "a" `, and String.replace
            // adds a newline after every occurrence of that text in the whole string; an empty
            // array is left unchanged.
            if (matcher.find() && !matcher.group(1).isEmpty()) {
                String tempPotStr = matcher.group(1);
                jsonSummary = jsonSummary.replace(tempPotStr, tempPotStr + "\n");
            }
            jsonSummaryEditor = InstanceService.createJsonEditor(project, instanceId + " json summary", jsonSummary);
            tabbedPane.add(JSON_TAB, jsonSummaryEditor.getComponent());
        }
    }

    public void dispose() {
        InstanceService.disposeEditor(summaryEditor);
        InstanceService.disposeEditor(jsonSummaryEditor);
    }
}

/*
 * Supplies the job list's status filter as a drop-down in which the selection goes straight into
 * the filter of the open project's job list. The base combo class draws its menu from the choices,
 * separator labels, text and icon supplied here. Picking an entry calls onSelection, which records
 * the choice and then hands it to that job list's JobFilter. The button prefixes the chosen
 * entry's text with a status label, and reset returns the control to the default status.
 */
package com.aliyun.odps.studio.intellij.job.action;

import com.aliyun.odps.studio.intellij.component.ui.ComboBoxSelectionAction;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.job.ui.list.JobFilter;
import com.aliyun.odps.studio.intellij.job.ui.list.JobListTableView;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ex.ComboBoxAction;

import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

public class JobStatusFilterAction extends ComboBoxSelectionAction<JobFilter.Status> implements Resetable {
    /**
     * The status this control shows. It starts at the enum's default and is replaced only by
     * onSelection or reset.
     */
    private JobFilter.Status _currentSelection = JobFilter.Status.getDefault();

    @Override
    public void reset() {
        // Restores only this control's own selection. The JobFilter held by the job list is not
        // touched here.
        _currentSelection = JobFilter.Status.getDefault();
    }

    /**
     * The list order is the menu order: ALL on its own, then the active group headed by
     * ALL_ACTIVE, then the historical group headed by ALL_HISTORICAL.
     */
    @Override
    protected List<JobFilter.Status> getAvailableChoices() {
        // null entries mark separators between the active and historical groups
        return Arrays.asList(JobFilter.Status.ALL, null, JobFilter.Status.ALL_ACTIVE, JobFilter.Status.WAITING,
                             JobFilter.Status.QUEUED, JobFilter.Status.RUNNING, null, JobFilter.Status.ALL_HISTORICAL,
                             JobFilter.Status.SUCCEEDED, JobFilter.Status.FAILED, JobFilter.Status.CANCELLED);
    }

    @Override
    protected List<String> getSeparatorText() {
        // Two labels for the two null separators in the choice list, in the same order: the active
        // label comes first and the historical label second.
        return Arrays.asList(IntelliJStudioBundle.get("job.filter.status.separatorText.active"),
                             IntelliJStudioBundle.get("job.filter.status.separatorText.historical"));
    }

    protected int getMinWidth() {
        // Minimum width handed to the combo base class, so the button is not squeezed below 140
        // however short the selected text is.
        return 140;
    }

    protected ComboBoxAction.ComboBoxButton createComboBoxButton(Presentation presentation) {
        return new ComboBoxAction.ComboBoxButton(this, presentation) {
            @Override
            public String getText() {
                // Builds the button caption as "<status label>: <selected text>" by joining the
                // bundle label and the base caption with ": ".
                return String.join(": ",
                                   IntelliJStudioBundle.get("job.filter.status.label"),
                                   super.getText());
            }
        };
    }

    @Override
    public JobFilter.Status getCurrentSelection() {
        return _currentSelection;
    }

    @Override
    protected String getText(JobFilter.Status item) {
        return item.getText();
    }

    @Override
    protected Icon getIcon(JobFilter.Status item) {
        return item.getIcon();
    }

    @Override
    protected void onSelection(JobFilter.Status selected, AnActionEvent e) {
        // The selection is stored before the lookup, so getCurrentSelection reflects it even when
        // no job list view is found for the event's project.
        _currentSelection = selected;
        JobListTableView jobList = ConfigUtil.getJobListTableView(e.getProject());
        if (jobList != null) {
            JobFilter jobFilter = jobList.getJobFilter();
            jobFilter.setStatus(selected);
        }
    }
}

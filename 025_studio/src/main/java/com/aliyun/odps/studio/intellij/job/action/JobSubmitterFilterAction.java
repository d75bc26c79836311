/*
 * Supplies the job list's submitter filter as a two-entry drop-down. The choices are any submitter
 * or the current user. Picking one stores it and sets it on the JobFilter of the event project's
 * job list. Each entry also supplies a description text, and the button caption is the selection's
 * text after a submitter label.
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

public class JobSubmitterFilterAction extends ComboBoxSelectionAction<JobFilter.Submitter> implements Resetable {
    /**
     * The submitter this control shows. It starts at the default and is replaced only by
     * onSelection or reset.
     */
    private JobFilter.Submitter _filter = JobFilter.Submitter.getDefault();

    @Override
    public void reset() {
        // Resets this control alone. The job list's JobFilter keeps whatever submitter it last
        // received.
        _filter = JobFilter.Submitter.getDefault();
    }

    protected int getMinWidth() {
        // A minimum width of 100, narrower than the status filter's 140, since there are only two
        // entries.
        return 100;
    }

    @Override
    protected List<JobFilter.Submitter> getAvailableChoices() {
        // There are only two entries and no null separators, so the menu has no groups.
        return Arrays.asList(JobFilter.Submitter.ANY, JobFilter.Submitter.ME);
    }

    @Override
    public JobFilter.Submitter getCurrentSelection() {
        return _filter;
    }

    protected ComboBoxAction.ComboBoxButton createComboBoxButton(Presentation presentation) {
        return new ComboBoxAction.ComboBoxButton(this, presentation) {
            @Override
            public String getText() {
                // The caption is "<submitter label>: <selected text>".
                return String.join(": ",
                                   IntelliJStudioBundle.get("job.filter.submitter.label"),
                                   super.getText());
            }
        };
    }

    @Override
    protected String getText(JobFilter.Submitter item) {
        return item.getText();
    }

    @Override
    protected String getDescription(JobFilter.Submitter item) {
        // The per-item description is taken from the enum's own desc value.
        return item.getDesc();
    }

    @Override
    protected void onSelection(JobFilter.Submitter selected, AnActionEvent e) {
        // The field is updated first, so the control keeps the choice even if the project has no
        // job list view.
        _filter = selected;
        JobListTableView jobList = ConfigUtil.getJobListTableView(e.getProject());
        if (jobList != null) {
            JobFilter jobFilter = jobList.getJobFilter();
            jobFilter.setSubmitter(_filter);
        }
    }
}

/*
 * Supplies the job list's total-time filter as a grouped drop-down. Picking an entry stores it and
 * sets it on the JobFilter of the event project's job list. The entries fall into three groups:
 * ANY, then the upper bounds under one minute and under ten minutes, then the lower bounds from
 * ten minutes to one day. The caption is the selection's text after a label taken from the latency
 * bundle key.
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

public class JobTotalTimeFilterAction extends ComboBoxSelectionAction<JobFilter.TotalTime> implements Resetable {
    /**
     * The total-time bucket this control shows. It starts at the default and is replaced only by
     * onSelection or reset.
     */
    private JobFilter.TotalTime _totalTimeFilter = JobFilter.TotalTime.getDefault();

    @Override
    public void reset() {
        // Resets this control alone. The JobFilter on the job list is not changed.
        _totalTimeFilter = JobFilter.TotalTime.getDefault();
    }

    @Override
    protected List<JobFilter.TotalTime> getAvailableChoices() {
        // null entries mark separators between the choice groups
        return Arrays.asList(JobFilter.TotalTime.ANY, null, JobFilter.TotalTime.LESS_THAN_ONE_MINUTE,
                             JobFilter.TotalTime.LESS_THAN_TEN_MINUTES, null, JobFilter.TotalTime.MORE_THAN_TEN_MINUTES,
                             JobFilter.TotalTime.MORE_THAN_ONE_HOUR, JobFilter.TotalTime.MORE_THAN_THREE_HOURS,
                             JobFilter.TotalTime.MORE_THAN_ONE_DAY);
    }

    protected ComboBoxAction.ComboBoxButton createComboBoxButton(Presentation presentation) {
        return new ComboBoxAction.ComboBoxButton(this, presentation) {
            @Override
            public String getText() {
                // The caption is "<latency label>: <selected text>".
                return String.join(": ",
                                   IntelliJStudioBundle.get("job.filter.latency.label"),
                                   super.getText());
            }
        };
    }

    @Override
    public JobFilter.TotalTime getCurrentSelection() {
        return _totalTimeFilter;
    }

    @Override
    protected String getText(JobFilter.TotalTime item) {
        return item.getText();
    }

    @Override
    protected void onSelection(JobFilter.TotalTime selection, AnActionEvent e) {
        // The field is set before the job list lookup, so the selection is kept even when no view
        // is found.
        _totalTimeFilter = selection;
        JobListTableView jobList = ConfigUtil.getJobListTableView(e.getProject());
        if (jobList != null) {
            JobFilter jobFilter = jobList.getJobFilter();
            jobFilter.setTotalTime(_totalTimeFilter);
        }
    }
}

/*
 * Supplies the job list's submit-time filter as a combo button that opens a time-range slider
 * panel in place of a list of entries. The popup is seeded from the current range. When it closes
 * through Apply, the panel's lower and upper times are copied into the held SubmitTime, and that
 * object is set on the current project's job list filter. Cancel closes it without changing
 * anything. update puts the range's text on the presentation, and the button then shows that text
 * after a submit-time label.
 */
package com.aliyun.odps.studio.intellij.job.action;

import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.job.ui.list.JobFilter;
import com.aliyun.odps.studio.intellij.job.ui.list.JobListTableView;
import com.aliyun.odps.studio.intellij.job.ui.list.TimeRangeSliderPanel;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ex.ComboBoxAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupAdapter;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class JobSubmitTimeFilterAction extends ComboBoxAction implements Resetable {
    /**
     * The range this control edits. updateJobSubmitTimeFilter changes it in place and reset
     * replaces it with the default.
     */
    private JobFilter.SubmitTime _submitTimeFilter =JobFilter.SubmitTime.getDefault();

    @Override
    public void reset() {
        _submitTimeFilter = JobFilter.SubmitTime.getDefault();
    }

    @Override
    public void update(AnActionEvent e) {
        // This presentation text is what super.getText() returns in the button below, so it
        // becomes the part after the label.
        e.getPresentation().setText(_submitTimeFilter.getText());
    }

    protected ComboBoxAction.ComboBoxButton createComboBoxButton(Presentation presentation) {
        return new ComboBoxAction.ComboBoxButton(this, presentation) {
            @Override
            public String getText() {
                return String.join(": ",
                                   IntelliJStudioBundle.get("job.filter.submitTime.label"),
                                   super.getText());
            }

            // Replaces the usual list popup with a component popup that holds a fresh slider
            // panel, set to the currently held range each time it opens.
            protected JBPopup createPopup(Runnable onDispose) {
                TimeRangeSliderPanel timeRangeSliderPanel = new TimeRangeSliderPanel();
                timeRangeSliderPanel.setRange(_submitTimeFilter);
                JBPopup popup = JBPopupFactory.getInstance()
                        .createComponentPopupBuilder(timeRangeSliderPanel, this)
                        .createPopup();
                popup.addListener(new JBPopupAdapter() {
                    public void onClosed(LightweightWindowEvent event) {
                        if (onDispose != null) {
                            // The dispose callback runs on every close, Apply or Cancel, before
                            // the result is checked.
                            onDispose.run();
                        }
                        // Only closeOk, reached through the panel's Apply action, gives an OK
                        // close. Cancel goes through popup.cancel and is not OK, so the held range
                        // stays unchanged.
                        if (event.isOk()) {
                            updateJobSubmitTimeFilter(timeRangeSliderPanel);
                            // The project comes from ConfigUtil because the listener has no
                            // AnActionEvent to ask.
                            Project project = ConfigUtil.getCurrentProject();
                            JobListTableView jobList = ConfigUtil.getJobListTableView(project);
                            if (jobList != null) {
                                JobFilter jobFilter = jobList.getJobFilter();
                                // The same object that was just changed in place is handed to the
                                // job list's filter.
                                jobFilter.setSubmitTime(_submitTimeFilter);
                            }
                        }
                    }
                });

                timeRangeSliderPanel.addApplyAction( () -> popup.closeOk(null));
                timeRangeSliderPanel.addCancelAction( () -> popup.cancel());
                return popup;
            }
        };
    }

    /**
     * Copies both bounds from the panel into the held filter object instead of creating a new one.
     */
    private void updateJobSubmitTimeFilter(@NotNull TimeRangeSliderPanel timeRangeSliderPanel) {
        _submitTimeFilter.setLowerDateTime(timeRangeSliderPanel.getLowerDateTime());
        _submitTimeFilter.setUpperDateTime(timeRangeSliderPanel.getUpperDateTime());
    }

    @NotNull
    protected DefaultActionGroup createPopupActionGroup(JComponent button) {
        // The popup is built by createPopup above, so no menu actions are needed here.
        return new DefaultActionGroup();
    }
}

/*
 * Shows one Fuxi job as a vertical split. The upper job section holds the job summary and task
 * table, and the lower tasks section holds per-task tabs. Selecting a task row in the job section
 * calls back createTaskTab, which opens a tab for that task below. selectInstRow does the same on
 * demand and then selects an instance row. updatePaneModel replaces the job data and refreshes
 * both sections.
 */
package com.aliyun.odps.studio.intellij.job.ui.detail;

import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.job.InstanceActionListener;
import com.aliyun.odps.studio.job.info.FuxiJob;
import com.aliyun.odps.studio.job.info.FuxiTask;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

public class FuxiJobPanel extends DetailPhasePanel {
    private String jobName;
    private FuxiJob jobData;
    private StudioUI.SplitPane splitter;
    private FuxiJobSectionPane jobPane;
    private FuxiTaskSectionPanel tasksPanel;

    public FuxiJobPanel(String jobName, FuxiJob jobData, InstanceActionListener actionListener) {
        super();
        this.jobName = jobName;
        this.jobData = jobData;

        // jobData is already set here because createTaskSection reads its run mode; the job
        // section gets this panel so that its row selection can open task tabs.
        jobPane = createJobSection(jobData);
        tasksPanel = createTaskSection(actionListener);

        splitter = StudioUIManager.getInstance().getUI().createNativeSplitPane(StudioUI.Orientation.VERTICAL, 0.5f);
        splitter.setFirstComponent(jobPane);
        splitter.setSecondComponent(tasksPanel);

        setBorder(new EmptyBorder(0, 0, 0, 0));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(splitter.getComponent());
    }

    public FuxiJobSectionPane createJobSection(FuxiJob fuxiJob) {
        return new FuxiJobSectionPane(fuxiJob, this);
    }

    public FuxiTaskSectionPanel createTaskSection(InstanceActionListener actionListener) {
        return new FuxiTaskSectionPanel(actionListener, jobData.getRunMode());
    }

    /**
     * Returns null when the job has no task with that name, in which case no tab is added.
     */
    protected FuxiTaskPane createTaskTab(String taskName) {
        FuxiTask fuxiTask = jobData.getTaskByName(taskName);
        if (null != fuxiTask) {
            return this.tasksPanel.addFuxiTaskTab(fuxiTask);
        }
        return null;
    }

    @Override
    public JComponent getPane() {
        return this;
    }

    @Override
    public String getPhaseName() {
        return this.jobName;
    }

    @Override
    public void updatePaneModel(Object data) {
        // Data of any other type is ignored.
        if (data instanceof FuxiJob) {
            this.jobData = (FuxiJob) data;
            this.jobPane.updateJobPaneData(jobData);
            this.tasksPanel.updateData(jobData.getTasks());
        }
    }

    public void selectTaskRow(String taskId) {
        this.jobPane.selectTaskRow(taskId);
    }

    public void selectInstRow(String taskId, String instId) {
        // An open tab is reused and a new one is created only when none exists; if the job has no
        // such task, no instance row is selected.
        FuxiTaskPane taskPane = this.tasksPanel.findTaskPaneByName(taskId);
        if (null == taskPane) {
            taskPane = createTaskTab(taskId);
        }
        if (null != taskPane) {
            taskPane.selectFuxiInstRow(instId);
        }
    }
}

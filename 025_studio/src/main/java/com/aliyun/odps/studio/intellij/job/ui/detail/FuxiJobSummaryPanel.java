/*
 * Shows one FuxiJob as a three-row Swing summary: bold captions paired with value labels for name,
 * run mode, task and instance counts, record and byte I/O, and CPU, memory and time cost. The
 * constructor builds the captions and values and places them on a six-column GridBagLayout. update
 * later rewrites only the value texts, so the same panel can show refreshed job data without being
 * rebuilt. Value strings come from InstanceUtil formatters and three private helpers that the
 * constructor and update share.
 */
package com.aliyun.odps.studio.intellij.job.ui.detail;

import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.component.util.UIUtil;
import com.aliyun.odps.studio.job.info.FuxiJob;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class FuxiJobSummaryPanel extends JPanel {
    /**
     * Value labels are fields so update can change their text; the captions stay local because
     * their text never changes.
     */
    private JLabel nameValueLabel;
    private JLabel runModeValueLabel;
    private JLabel countValueLabel;
    private JLabel recordValueLabel;
    private JLabel byteValueLabel;
    private JLabel cpuValueLabel;
    private JLabel memValueLabel;
    private JLabel timeValueLabel;

    public FuxiJobSummaryPanel(FuxiJob fuxiJob) {
        this.setLayout(new GridBagLayout());
        // LEFT_ALIGNMENT matters when a BoxLayout parent lines up this panel with its siblings.
        this.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel nameLb, runModeLb,
                countLb, recordLb, byteLb,
                cpuLb, memLb, timeLb;
        nameLb = new JLabel(StudioBundle.msg("jobExplorerView.fuxijob.name"));
        runModeLb = new JLabel(StudioBundle.msg("jobExplorerView.fuxijob.run.mode"));
        countLb = new JLabel(StudioBundle.msg("jobExplorerView.fuxijob.count"));
        recordLb = new JLabel(StudioBundle.msg("jobExplorerView.fuxijob.record"));
        byteLb = new JLabel(StudioBundle.msg("jobExplorerView.fuxijob.byte"));
        cpuLb = new JLabel(StudioBundle.msg("jobExplorerView.fuxijob.cost.cpu"));
        memLb = new JLabel(StudioBundle.msg("jobExplorerView.fuxijob.cost.mem"));
        timeLb = new JLabel(StudioBundle.msg("jobExplorerView.fuxijob.cost.time"));

        // The bold font comes from the name caption's default font and is applied only to the
        // captions, so the value labels keep the plain font.
        Font font = UIUtil.makeBoldFont(nameLb.getFont());
        nameValueLabel = new JLabel(fuxiJob.getName());
        // A null or missing run mode is shown as "N/A" through getOrDefault.
        runModeValueLabel = new JLabel(InstanceUtil.getOrDefault(fuxiJob.getRunMode(), "N/A"));
        countValueLabel = new JLabel(getCountValue(fuxiJob));
        recordValueLabel = new JLabel(getRecordValue(fuxiJob));
        byteValueLabel = new JLabel(getByteValue(fuxiJob));
        cpuValueLabel = new JLabel(InstanceUtil.getCostCpu(fuxiJob.getCostCPU()));
        memValueLabel = new JLabel(InstanceUtil.getCostMem(fuxiJob.getCostMEM()));
        timeValueLabel = new JLabel(InstanceUtil.getCostTime(fuxiJob.getCostTime()));

        // One constraints object is reused for every add. GridBagLayout copies the constraints at
        // each add, so later changes do not affect cells already placed. Any field left set
        // carries over to the next cell.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(5, 10, 0, 0);
        c.fill = GridBagConstraints.BOTH;
        {
            c.gridy = 0;
            c.gridx = 0;
            c.weightx = 0.1;
            nameLb.setFont(font);
            this.add(nameLb, c);
            // The name value spans columns 1 to 3, so the run mode caption lands in column 4,
            // aligned with the byte and time captions below it. gridwidth must go back to 1 before
            // the next add, or that cell would also span three columns.
            c.gridx = 1;
            c.gridwidth = 3;
            c.weightx = 0.5;
            this.add(nameValueLabel, c);
            c.gridwidth = 1;
            c.gridx = 4;
            c.weightx = 0.1;
            runModeLb.setFont(font);
            this.add(runModeLb, c);
            c.gridx = 5;
            c.weightx = 0.2;
            this.add(runModeValueLabel, c);
        }
        {
            c.gridy = 1;
            c.gridx = 0;
            c.weightx = 0.1;
            countLb.setFont(font);
            this.add(countLb, c);
            c.gridx = 1;
            c.weightx = 0.2;
            this.add(countValueLabel, c);

            c.gridx = 2;
            c.weightx = 0.1;
            recordLb.setFont(font);
            this.add(recordLb, c);
            c.gridx = 3;
            c.weightx = 0.2;
            this.add(recordValueLabel, c);

            c.gridx = 4;
            c.weightx = 0.1;
            byteLb.setFont(font);
            this.add(byteLb, c);
            c.gridx = 5;
            c.weightx = 0.2;
            this.add(byteValueLabel, c);
        }
        {
            c.gridy = 2;
            c.gridx = 0;
            c.weightx = 0.1;
            cpuLb.setFont(font);
            this.add(cpuLb, c);
            c.gridx = 1;
            c.weightx = 0.2;
            this.add(cpuValueLabel, c);

            c.gridx = 2;
            c.weightx = 0.1;
            memLb.setFont(font);
            this.add(memLb, c);
            c.gridx = 3;
            c.weightx = 0.2;
            this.add(memValueLabel, c);

            c.gridx = 4;
            c.weightx = 0.1;
            timeLb.setFont(font);
            this.add(timeLb, c);
            c.gridx = 5;
            c.weightx = 0.2;
            this.add(timeValueLabel, c);
        }

        // The height is capped at the preferred height measured once here, while the width is left
        // unbounded. A BoxLayout parent can then stretch the panel sideways but not make it
        // taller.
        this.setMaximumSize(new Dimension(Integer.MAX_VALUE, (int) this.getPreferredSize().getHeight()));
    }

    /**
     * Reuses the labels made in the constructor and changes only their text. The grid placement
     * stays the same, though the column widths may change with the new text lengths.
     */
    public void update(FuxiJob fuxiJob) {
        nameValueLabel.setText(fuxiJob.getName());
        runModeValueLabel.setText(fuxiJob.getRunMode());
        countValueLabel.setText(getCountValue(fuxiJob));
        recordValueLabel.setText(getRecordValue(fuxiJob));
        byteValueLabel.setText(getByteValue(fuxiJob));
        cpuValueLabel.setText(InstanceUtil.getCostCpu(fuxiJob.getCostCPU()));
        memValueLabel.setText(InstanceUtil.getCostMem(fuxiJob.getCostMEM()));
        timeValueLabel.setText(InstanceUtil.getCostTime(fuxiJob.getCostTime()));
    }

    private String getCountValue(FuxiJob jobData) {
        // Joins the two counts with a slash; for example, 3 tasks and 120 instances give "3/120".
        return jobData.getTaskCount() + "/" + jobData.getInstanceCount();
    }

    private String getRecordValue(FuxiJob jobData) {
        // Input and output record counts go to the same getIO formatter that getByteValue uses for
        // bytes.
        return InstanceUtil.getIO(jobData.getInputRecords(), jobData.getOutputRecords());
    }

    private String getByteValue(FuxiJob jobData) {
        return InstanceUtil.getIO(jobData.getInputBytes(), jobData.getOutputBytes());
    }
}

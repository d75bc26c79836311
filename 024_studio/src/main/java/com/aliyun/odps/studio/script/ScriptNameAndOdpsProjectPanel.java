/*
 * Form with a script-name field, a combo box of service projects, and a button that adds a new
 * project through the project explorer and selects it once the asynchronous add finishes.
 * getStudioOdpsProject maps the selected service project back to its StudioOdpsProject through the
 * StudioManager registry. checkInput uses both getters to produce either null or one localized
 * error message.
 */
package com.aliyun.odps.studio.script;

import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.ServiceProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ScriptNameAndOdpsProjectPanel extends JPanel {
    private JTextField scriptName = new JTextField();
    private JComboBox odpsProjectCombo = new JComboBox();

    /**
     * Two grid rows. Row 0 holds a label and the name field spanning three columns. Row 1 holds a
     * label, the combo spanning two columns with weight 0.9, and the add button with weight 0.1,
     * so extra width goes mostly to the combo.
     */
    public ScriptNameAndOdpsProjectPanel(ProjectExplorer projectExplorer) {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;

        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        add(new JLabel(StudioBundle.msg("odps.sql.project.createFile.scriptName")), c);
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 3;
        scriptName.setColumns(20);
        add(scriptName, c);

        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        add(new JLabel(StudioBundle.msg("odps.sql.project.createFile.targetProject")), c);

        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 2;
        c.weightx = 0.9;
        odpsProjectCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, odpsProjectCombo.getPreferredSize().height));
        // The items are a snapshot of the service projects at construction; later projects appear
        // only through the add-button callback.
        odpsProjectCombo.setModel(
            new DefaultComboBoxModel(StudioManager.getInstance().getStudioOdpsProjects().getServiceProjects().toArray()));
        add(odpsProjectCombo, c);

        c.gridx = 3;
        c.gridy = 1;
        c.gridwidth = 1;
        c.weightx = 0.1;
        JButton addProjectBtn = new JButton();
        addProjectBtn.setIcon(StudioManager.icons().ACTION_ADD());
        addProjectBtn.setToolTipText(StudioBundle.msg("odps.sql.project.addButton.tooltip"));
        addProjectBtn.addActionListener(event -> projectExplorer.addNewProject(
            new AsyncFinishListener<StudioOdpsProject>() {
                @Override
                public void taskFinished(StudioOdpsProject result) {
                    // Combo changes go through invokeLater so they run on the Swing event thread
                    // whatever thread reports completion.
                    EventQueue.invokeLater(() -> {
                        odpsProjectCombo.addItem(result.getServiceProject());
                        odpsProjectCombo.setSelectedItem(result.getServiceProject());
                    });
                }

                // A failed add leaves the combo unchanged and shows nothing.
                @Override
                public void taskError(Exception e) {

                }
            }));
        add(addProjectBtn, c);
    }

    public String getFileName() {
        return scriptName.getText();
    }

    public StudioOdpsProject getStudioOdpsProject() {
        // The cast holds because the combo is filled only with service projects, from the initial
        // model and from the add callback.
        ServiceProject serviceProject = (ServiceProject)odpsProjectCombo.getSelectedItem();
        return StudioManager.getInstance().getStudioOdpsProjects().get(serviceProject);
    }

    /**
     * Null means valid. An empty name or a selection the registry can't resolve to a project
     * yields the same message.
     */
    public String checkInput() {
        String msg = null;
        if (StringUtil.isNullOrEmpty(getFileName()) || getStudioOdpsProject() == null) {
            msg = StudioBundle.msg("odps.sql.project.createFile.invalidFileOrProjectName");
        }
        return msg;
    }
}

/*
 * Shows a horizontal row with a label, a non-editable combo box of service projects and an add
 * button. The combo is filled once at construction from the StudioManager's service project set,
 * optionally leaving out entries whose endpoint is "Local Service". The add button asks the
 * ProjectExplorer to create a project asynchronously. On success, the new project is appended and
 * selected on the event thread. The selection is read back as a ServiceProject, or mapped to its
 * StudioOdpsProject through the same StudioManager registry.
 */
package com.aliyun.odps.studio.component.ui;

import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.ServiceProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

import java.awt.EventQueue;
import java.awt.event.ItemListener;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ProjectChoosePanel extends JPanel {

    private JLabel projectLabel;
    private JComboBox projectCombo = new JComboBox();
    private JButton addProjectBtn = new JButton();
    private ProjectExplorer projectExplorer;
    /**
     * When false, entries whose endpoint equals "Local Service" are left out of the combo.
     */
    private boolean showLocalProject;

    public ProjectChoosePanel(ProjectExplorer projectExplorer) {
        this(projectExplorer, true);
    }

    public ProjectChoosePanel(ProjectExplorer projectExplorer, boolean showLocalProject) {
        this(projectExplorer, StudioBundle.msg("project.name.label"), showLocalProject);
    }

    public ProjectChoosePanel(ProjectExplorer projectExplorer, String label, boolean showLocalProject) {
        this.projectExplorer = projectExplorer;
        this.showLocalProject = showLocalProject;
        initForm(label);
    }

    private void initForm(String label) {
        // project select
        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        projectLabel = new JLabel(label);
        this.add(projectLabel);

        // Read once here; afterwards the combo only gains entries through this panel's add button.
        Set<ServiceProject> services = StudioManager.getInstance()
                .getStudioOdpsProjects().getServiceProjects();
        if (showLocalProject) {
            // Both branches copy the set into an array, so the combo order follows the set's
            // iteration order.
            projectCombo.setModel(new DefaultComboBoxModel<>(services.toArray()));
        } else {
            projectCombo.setModel(new DefaultComboBoxModel(
                    services.stream().filter(s -> !"Local Service".equals(s.getEndpoint())).toArray()));
        }
        projectCombo.setEditable(false);
        this.add(projectCombo);

        addProjectBtn.setIcon(StudioManager.icons().ACTION_ADD());
        addProjectBtn.setToolTipText(StudioBundle.msg("odps.sql.project.addButton.tooltip"));
        addProjectBtn.addActionListener(event -> {
                    projectExplorer.addNewProject(new AsyncFinishListener<StudioOdpsProject>() {
                        @Override
                        public void taskFinished(StudioOdpsProject result) {
                            // The callback may arrive off the event thread, so the combo is
                            // updated through invokeLater.
                            EventQueue.invokeLater(() -> {
                                projectCombo.addItem(result.getServiceProject());
                                projectCombo.setSelectedItem(result.getServiceProject()); // auto select newly added project
                            });
                        }

                        // Errors are ignored here, and the combo is left unchanged.
                        @Override
                        public void taskError(Exception e) {
                        }
                    });
                }
        );
        this.add(addProjectBtn);
    }

    public StudioOdpsProject getStudioOdpsProject() {
        ServiceProject serviceProject = getServiceProject();
        // Null when nothing is selected, for example when the combo is empty.
        if (serviceProject == null) {
            return null;
        }
        return StudioManager.getInstance().getStudioOdpsProjects().get(serviceProject);
    }

    public ServiceProject getServiceProject() {
        return (ServiceProject) projectCombo.getSelectedItem();
    }

    /**
     * The combo is not editable, so an object not found in its list leaves the selection
     * unchanged.
     */
    public void setSelectedProject(ServiceProject serviceProject) {
        projectCombo.setSelectedItem(serviceProject);
    }

    public void addItemListener(ItemListener listener) {
        projectCombo.addItemListener(listener);
    }

    /**
     * Leaves the selection as it is when the id is blank or the registry finds no matching service
     * project.
     */
    public void setProjectByD2(final String baseProjectId) {
        if (StringUtil.isNotBlank(baseProjectId)) {
            ServiceProject serviceProject = StudioManager.getInstance().getStudioOdpsProjects().
                    getServiceProjectByD2(baseProjectId);
            if (serviceProject != null) {
                setSelectedProject(serviceProject);
            }
        }
    }
}

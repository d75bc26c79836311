/*
 * Settings editor for a Java ODPS run configuration. It stacks the standard application editor
 * above a table, column and partition chooser. Applying copies values from both editors into the
 * configuration, and resetting copies them back. The form keeps an odpsJavaType string: only "UDF"
 * shows the table fields and moves the table name, columns and partition between panel and
 * configuration.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.development.ProjectTableColumnChoosePanel;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.ServiceProject;
import com.intellij.execution.application.ApplicationConfigurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class OdpsJavaConfigurationForm extends SettingsEditor<OdpsJavaRunConfiguration> {
    /**
     * Controls the table-field visibility through setOdpsJavaType; the exact value "UDF" enables
     * them.
     */
    private String odpsJavaType;
    private JPanel mainPanel = new JPanel();
    private ApplicationConfigurable applicationConfigurable;
    private ProjectTableColumnChoosePanel metaPanel;

    /**
     * Builds the panel top to bottom: application editor, a 10-pixel strut, then the chooser.
     * metaPanel is created here, and setOdpsJavaType depends on it.
     */
    public OdpsJavaConfigurationForm(Project project, ProjectExplorer projectExplorer, String warehouseDir) {
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        applicationConfigurable = new ApplicationConfigurable(project);
        mainPanel.add(applicationConfigurable.createEditor());

        mainPanel.add(Box.createVerticalStrut(10));
        // add table and column and partition
        metaPanel = new ProjectTableColumnChoosePanel(projectExplorer, false, warehouseDir);
        mainPanel.add(metaPanel);
    }

    /**
     * The record limit is copied for every type, but table settings only for UDF, so other types
     * keep whatever table values the configuration already holds.
     */
    @Override
    public void applyEditorTo(OdpsJavaRunConfiguration configuration) throws ConfigurationException {
        applicationConfigurable.applyEditorTo(configuration);
        configuration.setOdpsJavaType(getOdpsJavaType());
        ServiceProject serviceProject = metaPanel.getOdpsProject();
        // The project fields are only updated when the chooser has a project selected.
        if (serviceProject != null) {
            configuration.setOdpsEndpoint(serviceProject.getEndpoint());
            configuration.setOdpsProjectName(serviceProject.getProjectName());
        }
        configuration.setRecordLimit(metaPanel.getRecordLimit());

        if ("UDF".equals(configuration.getOdpsJavaType())) {
            configuration.setTableName(metaPanel.getTable());
            configuration.setTableColumns(metaPanel.getColumns());
            configuration.setTablePartition(metaPanel.getPartition());
        }
    }

    /**
     * If the configuration has no project name yet, it is seeded from the panel's current project,
     * so reset can change the configuration. The panel is then given a ServiceProject rebuilt from
     * the configuration's endpoint and name.
     */
    @Override
    public void resetEditorFrom(OdpsJavaRunConfiguration configuration) {
        applicationConfigurable.resetEditorFrom(configuration);
        setOdpsJavaType(configuration.getOdpsJavaType());

        if (StringUtil.isBlank(configuration.getOdpsProjectName()) && metaPanel.getOdpsProject() != null) {
            ServiceProject serviceProject = metaPanel.getOdpsProject();
            configuration.setOdpsProjectName(serviceProject.getProjectName());
            configuration.setOdpsEndpoint(serviceProject.getEndpoint());
        }
        ServiceProject serviceProject = new ServiceProject(configuration.getOdpsEndpoint(),
                configuration.getOdpsProjectName());
        metaPanel.setOdpsProject(serviceProject);
        metaPanel.setRecordLimit(configuration.getRecordLimit());

        if ("UDF".equals(configuration.getOdpsJavaType())) {
            metaPanel.setTable(configuration.getTableName(), configuration.getTableColumns(), configuration.getTablePartition());
        }
    }

    @NotNull
    @Override
    public JComponent createEditor() {
        return mainPanel;
    }

    /**
     * Shows or hides the table, column and limit fields on the chooser before storing the type,
     * keeping the visible fields in step with what applyEditorTo will save.
     */
    public void setOdpsJavaType(String odpsJavaType) {
        metaPanel.showTableColumnLimit("UDF".equals(odpsJavaType));
        this.odpsJavaType = odpsJavaType;
    }

    public String getOdpsJavaType() {
        return this.odpsJavaType;
    }
}

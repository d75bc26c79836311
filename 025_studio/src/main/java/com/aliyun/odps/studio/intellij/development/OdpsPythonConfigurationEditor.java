/*
 * Moves settings between an OdpsPythonRunConfiguration and the form that edits it. The shared
 * Python parameters go through copyParams; the project, table, columns, partition and record limit
 * go through explicit setters on each side.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.project.odps.ServiceProject;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class OdpsPythonConfigurationEditor extends SettingsEditor<OdpsPythonRunConfiguration> {
    private OdpsPythonConfigurationForm myForm;

    public OdpsPythonConfigurationEditor(OdpsPythonRunConfiguration configuration) {
        myForm = new OdpsPythonConfigurationForm(configuration);
    }

    @Override
    protected void applyEditorTo(OdpsPythonRunConfiguration config) throws ConfigurationException {
        // Shared parameters are copied first; the endpoint and project name then come from the
        // project selected in the form.
        OdpsPythonRunConfiguration.copyParams(myForm, config);

        ServiceProject serviceProject = myForm.getOdpsProject();
        config.setOdpsProjectName(serviceProject.getProjectName());
        config.setOdpsEndpoint(serviceProject.getEndpoint());
        config.setTableName(myForm.getTable());
        config.setTableColumns(myForm.getColumns());
        config.setTablePartition(myForm.getPartition());
        config.setRecordLimit(myForm.getRecordLimit());
    }

    @Override
    protected void resetEditorFrom(OdpsPythonRunConfiguration config) {
        // After the shared parameters are copied, a configuration with no project name takes the
        // project already selected in the form. This way the setOdpsProject call below restores
        // that selection instead of a blank one, and the configuration itself is updated during a
        // reset.
        OdpsPythonRunConfiguration.copyParams(config, myForm);

        // first time open
        if (StringUtil.isBlank(config.getOdpsProjectName()) && myForm.getOdpsProject() != null) {
            ServiceProject serviceProject = myForm.getOdpsProject();
            config.setOdpsProjectName(serviceProject.getProjectName());
            config.setOdpsEndpoint(serviceProject.getEndpoint());
        }

        myForm.setOdpsProject(new ServiceProject(config.getOdpsEndpoint(), config.getOdpsProjectName()));
        myForm.setTable(config.getTableName(), config.getTableColumns(), config.getTablePartition());
        myForm.setRecordLimit(config.getRecordLimit());
    }

    @NotNull
    protected JComponent createEditor() {
        return myForm.getPanel();
    }

    protected void disposeEditor() {
        // Dropping the form reference releases the panel; the editor cannot be applied or reset
        // after this.
        myForm = null;
    }
}

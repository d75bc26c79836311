// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.impl.EditConfigurationsDialog (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.impl;

import javax.swing.JComponent;
import javax.swing.JLabel;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

/**
 * The dialog that edits the project's selected run configuration: its settings editor, applied on OK.
 */
public class EditConfigurationsDialog extends DialogWrapper {
    private final RunConfiguration configuration;
    private SettingsEditor<RunConfiguration> editor;

    @SuppressWarnings("unchecked")
    public EditConfigurationsDialog(Project project) {
        super(project, true);
        setTitle("Run/Debug Configurations");
        // Only the selected configuration's editor is shown here, unlike the platform dialog,
        // which lists every run configuration in a tree where they can be added, removed and
        // edited.
        RunnerAndConfigurationSettings selected = RunManager.getInstance(project).getSelectedConfiguration();
        configuration = selected == null ? null : selected.getConfiguration();
        if (configuration != null) {
            editor = (SettingsEditor<RunConfiguration>) configuration.getConfigurationEditor();
        }
        init();
    }

    @Override
    protected JComponent createCenterPanel() {
        if (editor == null) {
            return new JLabel("No run configuration selected");
        }
        editor.resetFrom(configuration);
        return editor.getComponent();
    }

    @Override
    protected void doOKAction() {
        if (editor != null) {
            try {
                editor.applyTo(configuration);
            } catch (ConfigurationException e) {
                com.intellij.openapi.ui.Messages.showErrorDialog(e.getMessage(), e.getTitle());
                return;
            }
        }
        super.doOKAction();
    }
}

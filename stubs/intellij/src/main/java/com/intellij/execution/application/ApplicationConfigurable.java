// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.application.ApplicationConfigurable (Java plug-in, absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.application;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

/**
 * The settings page of a Java main class configuration: one field per setting.
 */
public class ApplicationConfigurable extends SettingsEditor<ApplicationConfiguration> {
    /**
     * This stub keeps just these six fields, and its constructor ignores the project argument;
     * IntelliJ's editor also has project-aware fields such as the module chooser and class
     * browser.
     */
    private final JTextField mainClass = new JTextField();
    private final JTextField vmParameters = new JTextField();
    private final JTextField programParameters = new JTextField();
    private final JTextField workingDirectory = new JTextField();
    private final JCheckBox alternativeJre = new JCheckBox("Use alternative JRE:");
    private final JTextField alternativeJrePath = new JTextField();

    public ApplicationConfigurable(Project project) {
    }

    @Override
    public void resetEditorFrom(ApplicationConfiguration configuration) {
        mainClass.setText(configuration.MAIN_CLASS_NAME);
        vmParameters.setText(configuration.VM_PARAMETERS);
        programParameters.setText(configuration.PROGRAM_PARAMETERS);
        workingDirectory.setText(configuration.WORKING_DIRECTORY);
        alternativeJre.setSelected(configuration.ALTERNATIVE_JRE_PATH_ENABLED);
        alternativeJrePath.setText(configuration.ALTERNATIVE_JRE_PATH);
    }

    @Override
    public void applyEditorTo(ApplicationConfiguration configuration) {
        configuration.MAIN_CLASS_NAME = mainClass.getText().trim();
        configuration.VM_PARAMETERS = vmParameters.getText();
        configuration.PROGRAM_PARAMETERS = programParameters.getText();
        configuration.WORKING_DIRECTORY = workingDirectory.getText();
        configuration.ALTERNATIVE_JRE_PATH_ENABLED = alternativeJre.isSelected();
        configuration.ALTERNATIVE_JRE_PATH = alternativeJrePath.getText();
    }

    @Override
    public JComponent createEditor() {
        JPanel panel = new JPanel(new GridLayout(0, 2));
        panel.add(new JLabel("Main class:"));
        panel.add(mainClass);
        panel.add(new JLabel("VM options:"));
        panel.add(vmParameters);
        panel.add(new JLabel("Program arguments:"));
        panel.add(programParameters);
        panel.add(new JLabel("Working directory:"));
        panel.add(workingDirectory);
        panel.add(alternativeJre);
        panel.add(alternativeJrePath);
        return panel;
    }
}

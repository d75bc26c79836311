// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.RunManager (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.project.Project;

import java.util.List;

/**
 * The run configurations of a project (a project component).
 */
public abstract class RunManager {
    public static RunManager getInstance(Project project) {
        return project.getComponent(RunManager.class);
    }

    public abstract List<RunnerAndConfigurationSettings> getAllSettings();

    public abstract List<RunnerAndConfigurationSettings> getConfigurationSettingsList(ConfigurationType type);

    public abstract RunnerAndConfigurationSettings createRunConfiguration(String name, ConfigurationFactory factory);

    public abstract void addConfiguration(RunnerAndConfigurationSettings settings, boolean isShared);

    public abstract void removeConfiguration(RunnerAndConfigurationSettings settings);

    public abstract RunnerAndConfigurationSettings getSelectedConfiguration();

    public abstract void setSelectedConfiguration(RunnerAndConfigurationSettings settings);
}

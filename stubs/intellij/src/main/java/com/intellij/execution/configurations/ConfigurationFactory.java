// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configurations.ConfigurationFactory (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;

/**
 * Creates the run configurations of a type.
 */
public abstract class ConfigurationFactory {
    private final ConfigurationType type;

    protected ConfigurationFactory(ConfigurationType type) {
        this.type = type;
    }

    public abstract RunConfiguration createTemplateConfiguration(Project project);

    /**
     * A new configuration: a copy of the template named name.
     */
    public RunConfiguration createConfiguration(String name, RunConfiguration template) {
        RunConfiguration configuration = template.clone();
        configuration.setName(name);
        onNewConfigurationCreated(configuration);
        return configuration;
    }

    public void onNewConfigurationCreated(RunConfiguration configuration) {
    }

    public ConfigurationType getType() {
        return type;
    }

    public String getName() {
        return type.getDisplayName();
    }

    public Icon getIcon() {
        return type.getIcon();
    }
}

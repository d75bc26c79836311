// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configurations.RunConfigurationBase (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

/**
 * A run configuration keeping its project, factory and name.
 */
public abstract class RunConfigurationBase implements RunConfiguration {
    private final Project project;
    private final ConfigurationFactory factory;
    private String name;

    protected RunConfigurationBase(Project project, ConfigurationFactory factory, String name) {
        this.project = project;
        this.factory = factory;
        this.name = name;
    }

    @Override
    public ConfigurationFactory getFactory() {
        return factory;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public RunConfiguration clone() {
        try {
            return (RunConfiguration) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}

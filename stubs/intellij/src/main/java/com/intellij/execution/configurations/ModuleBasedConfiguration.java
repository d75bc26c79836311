// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configurations.ModuleBasedConfiguration (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.module.Module;

/**
 * A run configuration that runs in a module of its project.
 */
public abstract class ModuleBasedConfiguration<T extends RunConfigurationModule> extends RunConfigurationBase {
    private final T configurationModule;

    public ModuleBasedConfiguration(String name, T configurationModule, ConfigurationFactory factory) {
        super(configurationModule.getProject(), factory, name);
        this.configurationModule = configurationModule;
    }

    public T getConfigurationModule() {
        return configurationModule;
    }

    public void setModule(Module module) {
        configurationModule.setModule(module);
    }

    /** Called once a new configuration of this kind is made from its template. */
    public void onNewConfigurationCreated() {
    }
}

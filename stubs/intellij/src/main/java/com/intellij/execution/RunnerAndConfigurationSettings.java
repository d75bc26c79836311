// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.RunnerAndConfigurationSettings (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;

/**
 * A run configuration as the run manager keeps it.
 */
public interface RunnerAndConfigurationSettings {
    RunConfiguration getConfiguration();

    default String getName() {
        return getConfiguration().getName();
    }

    default ConfigurationType getType() {
        return getConfiguration().getType();
    }

    default ConfigurationFactory getFactory() {
        return getConfiguration().getFactory();
    }

    boolean isSingleton();

    void setSingleton(boolean singleton);

    boolean isEditBeforeRun();

    void setEditBeforeRun(boolean editBeforeRun);
}

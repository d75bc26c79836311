// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configuration.ConfigurationFactoryEx (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configuration;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;

/**
 * A configuration factory that also hears when a configuration's settings were edited.
 */
public abstract class ConfigurationFactoryEx<T extends RunConfiguration> extends ConfigurationFactory {
    protected ConfigurationFactoryEx(ConfigurationType type) {
        super(type);
    }

    public void onConfigurationCopied(RunConfiguration configuration) {
    }
}

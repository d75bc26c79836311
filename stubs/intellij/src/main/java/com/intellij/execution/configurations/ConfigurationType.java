// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configurations.ConfigurationType (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.extensions.ExtensionPointName;

import javax.swing.Icon;

/**
 * A kind of run configuration (extension point configurationType).
 */
public interface ConfigurationType {
    ExtensionPointName<ConfigurationType> CONFIGURATION_TYPE_EP =
            ExtensionPointName.create("com.intellij.configurationType");

    String getDisplayName();

    String getConfigurationTypeDescription();

    Icon getIcon();

    String getId();

    ConfigurationFactory[] getConfigurationFactories();

    default ConfigurationFactory getFactory() {
        return getConfigurationFactories()[0];
    }
}

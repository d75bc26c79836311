// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configurations.ConfigurationTypeUtil (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configurations;

/**
 * Finds the registered instance of a configuration type class.
 */
public class ConfigurationTypeUtil {
    public static <T extends ConfigurationType> T findConfigurationType(Class<T> configurationTypeClass) {
        for (ConfigurationType type : ConfigurationType.CONFIGURATION_TYPE_EP.getExtensions()) {
            if (configurationTypeClass.isInstance(type)) {
                return configurationTypeClass.cast(type);
            }
        }
        throw new AssertionError("Configuration type " + configurationTypeClass.getName() + " is not registered");
    }
}

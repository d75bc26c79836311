// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configurations.RuntimeConfigurationException (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.options.ConfigurationException;

/**
 * A run configuration whose settings cannot run.
 */
public class RuntimeConfigurationException extends ConfigurationException {
    public RuntimeConfigurationException(String message) {
        super(message, "Run Configuration Error");
    }

    public RuntimeConfigurationException(String message, String title) {
        super(message, title);
    }
}

// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.JavaRunConfigurationExtensionManager (Java plug-in, absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RuntimeConfigurationException;

/**
 * The extensions of Java run configurations (coverage, profilers ...); the host has none, so there is
 * nothing to check or add.
 */
public class JavaRunConfigurationExtensionManager {
    private static final JavaRunConfigurationExtensionManager INSTANCE = new JavaRunConfigurationExtensionManager();

    public static JavaRunConfigurationExtensionManager getInstance() {
        return INSTANCE;
    }

    public static void checkConfigurationIsValid(RunConfigurationBase configuration) throws RuntimeConfigurationException {
    }

    public void extendCreatedConfiguration(RunConfigurationBase configuration, Location location) {
    }
}

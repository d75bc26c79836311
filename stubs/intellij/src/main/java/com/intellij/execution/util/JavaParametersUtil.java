// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.util.JavaParametersUtil (Java plug-in, absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.util;

import java.io.File;

import com.intellij.execution.application.ApplicationConfiguration;
import com.intellij.execution.configurations.RuntimeConfigurationException;

/**
 * Checks of a Java run configuration's parameters.
 */
public class JavaParametersUtil {
    /** Fails when the configuration asks for an alternative JRE that is not a JRE folder. */
    public static void checkAlternativeJRE(ApplicationConfiguration configuration) throws RuntimeConfigurationException {
        if (configuration.ALTERNATIVE_JRE_PATH_ENABLED) {
            String path = configuration.ALTERNATIVE_JRE_PATH;
            if (path == null || !new File(path, "bin").isDirectory()) {
                throw new RuntimeConfigurationException("'" + path + "' is not a valid JRE home");
            }
        }
    }
}

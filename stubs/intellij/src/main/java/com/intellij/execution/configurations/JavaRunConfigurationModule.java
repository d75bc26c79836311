// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configurations.JavaRunConfigurationModule (Java plug-in, absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

/**
 * The module of a Java run configuration, which checks the class to run.
 */
public class JavaRunConfigurationModule extends RunConfigurationModule {
    public JavaRunConfigurationModule(Project project, boolean classesShouldBeFound) {
        super(project);
    }

    /** Fails with the message given when no class name is set. */
    public void checkModuleAndClassName(String className, String expectedClassMessage)
            throws RuntimeConfigurationException {
        // Unlike the platform, the class is never looked up.
        if (StringUtil.isEmptyOrSpaces(className)) {
            throw new RuntimeConfigurationException(expectedClassMessage);
        }
    }
}

// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.util.ProgramParametersUtil (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.util;

import java.io.File;

import com.intellij.execution.application.ApplicationConfiguration;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

/**
 * Checks of a run configuration's program parameters.
 */
public class ProgramParametersUtil {
    /** Fails when a working directory is set and does not exist. */
    public static void checkWorkingDirectoryExist(ApplicationConfiguration configuration, Project project, Module module)
            throws RuntimeConfigurationException {
        // Project and module are ignored in this stub; IntelliJ uses them to expand path macros in
        // the directory before checking it.
        String directory = configuration.WORKING_DIRECTORY;
        if (!StringUtil.isEmptyOrSpaces(directory) && !new File(directory).isDirectory()) {
            throw new RuntimeConfigurationException("Working directory '" + directory + "' doesn't exist");
        }
    }
}

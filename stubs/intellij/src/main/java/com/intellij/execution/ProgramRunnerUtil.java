// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.ProgramRunnerUtil (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution;

import com.intellij.execution.runners.ExecutionEnvironmentBuilder;

/**
 * Runs a run configuration with an executor.
 */
public class ProgramRunnerUtil {
    public static void executeConfiguration(RunnerAndConfigurationSettings settings, Executor executor) {
        ExecutionEnvironmentBuilder builder = ExecutionEnvironmentBuilder.createOrNull(executor, settings);
        if (builder != null) {
            // Ignores edit-before-run, which the platform honours.
            ExecutionManager.getInstance(settings.getConfiguration().getProject()).restartRunProfile(builder.build());
        }
    }
}

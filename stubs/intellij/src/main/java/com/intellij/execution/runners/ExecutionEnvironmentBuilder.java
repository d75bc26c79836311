// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.runners.ExecutionEnvironmentBuilder (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;

/**
 * Builds the environment a configuration runs in with an executor: the runner registered for both, or
 * the host's default runner.
 */
public class ExecutionEnvironmentBuilder {
    private final Executor executor;
    private final ProgramRunner runner;
    private final RunConfiguration configuration;

    private ExecutionEnvironmentBuilder(Executor executor, ProgramRunner runner, RunConfiguration configuration) {
        this.executor = executor;
        this.runner = runner;
        this.configuration = configuration;
    }

    /** Null when no runner can run the configuration with the executor. */
    public static ExecutionEnvironmentBuilder createOrNull(Executor executor, RunnerAndConfigurationSettings settings) {
        // findRunner here never gives null, so neither does this, unlike the platform.
        ProgramRunner runner = ProgramRunner.findRunner(executor.getId(), settings.getConfiguration());
        return runner == null ? null : new ExecutionEnvironmentBuilder(executor, runner, settings.getConfiguration());
    }

    public ExecutionEnvironment build() {
        return new ExecutionEnvironment(executor, runner, configuration, configuration.getProject());
    }
}

// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.runners.ExecutionEnvironment (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.project.Project;

/**
 * One run: the project, what runs, how and by which runner.
 */
public class ExecutionEnvironment {
    private final Executor executor;
    private final ProgramRunner runner;
    private final RunProfile runProfile;
    private final Project project;

    public ExecutionEnvironment(Executor executor, ProgramRunner runner, RunProfile runProfile, Project project) {
        this.executor = executor;
        this.runner = runner;
        this.runProfile = runProfile;
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    public Executor getExecutor() {
        return executor;
    }

    public ProgramRunner getRunner() {
        return runner;
    }

    public RunProfile getRunProfile() {
        return runProfile;
    }
}

// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.runners.ProgramRunner (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.runners;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.extensions.Extensions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.ui.RunContentDescriptor;

/**
 * Runs a profile in an environment: gets its state and executes it.
 */
public interface ProgramRunner {
    ExtensionPointName<ProgramRunner> PROGRAM_RUNNER_EP = ExtensionPointName.create("com.intellij.programRunner");

    /** The registered runner that can run the profile with the executor, else the host's default runner. */
    static ProgramRunner findRunner(String executorId, RunProfile profile) {
        if (Extensions.getRootArea().hasExtensionPoint(PROGRAM_RUNNER_EP.getName())) {
            for (ProgramRunner runner : PROGRAM_RUNNER_EP.getExtensions()) {
                if (runner.canRun(executorId, profile)) {
                    return runner;
                }
            }
        }
        // Never null here; the platform gives null when no registered runner fits.
        return new DefaultProgramRunner();
    }

    String getRunnerId();

    boolean canRun(String executorId, RunProfile profile);

    void execute(ExecutionEnvironment environment, Callback callback) throws ExecutionException;

    interface Callback {
        void processStarted(RunContentDescriptor descriptor);
    }
}

// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.runners.ProgramRunner (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.ui.RunContentDescriptor;

/**
 * Runs a profile in an environment: gets its state and executes it.
 */
public interface ProgramRunner {
    String getRunnerId();

    boolean canRun(String executorId, RunProfile profile);

    void execute(ExecutionEnvironment environment, Callback callback) throws ExecutionException;

    interface Callback {
        void processStarted(RunContentDescriptor descriptor);
    }
}

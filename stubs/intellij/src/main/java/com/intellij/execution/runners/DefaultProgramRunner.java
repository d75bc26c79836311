// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.runners.DefaultProgramRunner (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.ui.RunContentDescriptor;

/**
 * The runner of configurations that register none of their own: it starts the configuration's state
 * through the execution manager.
 */
public class DefaultProgramRunner implements ProgramRunner {
    @Override
    public String getRunnerId() {
        return "DefaultProgramRunner";
    }

    @Override
    public boolean canRun(String executorId, RunProfile profile) {
        return true;
    }

    @Override
    public void execute(ExecutionEnvironment environment, Callback callback) throws ExecutionException {
        RunContentDescriptor descriptor = ExecutionManager.getInstance(environment.getProject()).startRunProfile(environment);
        if (callback != null) {
            callback.processStarted(descriptor);
        }
    }
}

// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.ExecutionManager (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution;

import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts run profiles in a project and keeps what runs.
 */
public class ExecutionManager {
    private static final Key<ExecutionManager> KEY = Key.create("execution.manager");

    private final List<RunContentDescriptor> descriptors = new CopyOnWriteArrayList<>();

    public static synchronized ExecutionManager getInstance(Project project) {
        ExecutionManager manager = project.getUserData(KEY);
        if (manager == null) {
            manager = new ExecutionManager();
            project.putUserData(KEY, manager);
        }
        return manager;
    }

    /** Runs the environment through its runner. */
    public void restartRunProfile(ExecutionEnvironment environment) {
        try {
            environment.getRunner().execute(environment, null);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gets the profile's state, executes it and starts its process. */
    public RunContentDescriptor startRunProfile(ExecutionEnvironment environment) throws ExecutionException {
        RunProfileState state = environment.getRunProfile().getState(environment.getExecutor(), environment);
        if (state == null) {
            return null;
        }
        ExecutionResult result = state.execute(environment.getExecutor(), environment.getRunner());
        if (result == null) {
            return null;
        }
        ProcessHandler handler = result.getProcessHandler();
        RunContentDescriptor descriptor = new RunContentDescriptor(handler, environment.getRunProfile().getName());
        descriptors.add(descriptor);
        if (handler != null && !handler.isStartNotified()) {
            handler.startNotify();
        }
        return descriptor;
    }

    public List<RunContentDescriptor> getRunningDescriptors() {
        return descriptors;
    }
}

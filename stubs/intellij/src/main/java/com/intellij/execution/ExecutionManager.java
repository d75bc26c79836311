// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.ExecutionManager (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution;

import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts run profiles in a project and keeps what runs; a run's console shows in the Run tool window.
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
            // Runs at once, without the platform's before-run tasks.
            environment.getRunner().execute(environment, null);
        } catch (ExecutionException e) {
            // The platform reports a failed start to the user; here it is thrown.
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
        ExecutionConsole console = result.getExecutionConsole();
        RunContentDescriptor descriptor = new RunContentDescriptor(console, handler,
                console == null ? null : console.getComponent(), environment.getRunProfile().getName());
        descriptors.add(descriptor);
        if (descriptor.getComponent() != null) {
            showInRunWindow(environment.getProject(), descriptor);
        }
        if (handler != null && !handler.isStartNotified()) {
            handler.startNotify();
        }
        return descriptor;
    }

    /** Shows the run's console as a tab of the Run tool window (registered at the bottom on first use). */
    private static void showInRunWindow(Project project, RunContentDescriptor descriptor) {
        ToolWindowManager manager = ToolWindowManager.getInstance(project);
        ToolWindow window = manager.getToolWindow(ToolWindowId.RUN);
        if (window == null) {
            window = manager.registerToolWindow(ToolWindowId.RUN, true, ToolWindowAnchor.BOTTOM, false);
        }
        Content content = ContentFactory.SERVICE.getInstance().createContent(descriptor.getComponent(),
                descriptor.getDisplayName(), false);
        window.getContentManager().addContent(content);
        window.getContentManager().setSelectedContent(content);
        window.show(null);
    }

    public List<RunContentDescriptor> getRunningDescriptors() {
        return descriptors;
    }
}

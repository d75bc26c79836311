// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.ui.RunContentDescriptor (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;

import javax.swing.JComponent;

/**
 * What a started run shows: its process and name, and the console and component of its tab in the Run tool window.
 */
public class RunContentDescriptor {
    private final ProcessHandler processHandler;
    private final String displayName;
    private ExecutionConsole executionConsole;
    private JComponent component;

    public RunContentDescriptor(ProcessHandler processHandler, String displayName) {
        this.processHandler = processHandler;
        this.displayName = displayName;
    }

    public RunContentDescriptor(ExecutionConsole executionConsole, ProcessHandler processHandler, JComponent component,
                                String displayName) {
        this(processHandler, displayName);
        this.executionConsole = executionConsole;
        this.component = component;
    }

    public ExecutionConsole getExecutionConsole() {
        return executionConsole;
    }

    public JComponent getComponent() {
        return component;
    }

    public ProcessHandler getProcessHandler() {
        return processHandler;
    }

    public String getDisplayName() {
        return displayName;
    }
}

// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.DefaultExecutionResult (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.actionSystem.AnAction;

/**
 * A run's console, process and actions.
 */
public class DefaultExecutionResult implements ExecutionResult {
    private final ExecutionConsole console;
    private final ProcessHandler processHandler;
    private final AnAction[] actions;

    public DefaultExecutionResult(ExecutionConsole console, ProcessHandler processHandler, AnAction... actions) {
        this.console = console;
        this.processHandler = processHandler;
        this.actions = actions;
    }

    @Override
    public ExecutionConsole getExecutionConsole() {
        return console;
    }

    @Override
    public ProcessHandler getProcessHandler() {
        return processHandler;
    }

    public AnAction[] getActions() {
        return actions;
    }
}

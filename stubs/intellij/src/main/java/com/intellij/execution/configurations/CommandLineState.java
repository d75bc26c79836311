// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configurations.CommandLineState (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configurations;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.psi.search.GlobalSearchScope;

/**
 * The state of a run that starts a process and shows its output in a console.
 */
public abstract class CommandLineState implements RunProfileState {
    private final ExecutionEnvironment environment;

    protected CommandLineState(ExecutionEnvironment environment) {
        this.environment = environment;
    }

    public ExecutionEnvironment getEnvironment() {
        return environment;
    }

    protected abstract ProcessHandler startProcess() throws ExecutionException;

    @Override
    public ExecutionResult execute(Executor executor, ProgramRunner runner) throws ExecutionException {
        ProcessHandler handler = startProcess();
        ConsoleView console = TextConsoleBuilderFactory.getInstance()
                .createBuilder(environment.getProject(), GlobalSearchScope.allScope(environment.getProject())).getConsole();
        console.attachToProcess(handler);
        return new DefaultExecutionResult(console, handler);
    }
}

// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configurations.RunProfileState (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ProgramRunner;

/**
 * Starts a run: execute returns the started process, or null when nothing was started.
 */
public interface RunProfileState {
    ExecutionResult execute(Executor executor, ProgramRunner runner) throws ExecutionException;
}

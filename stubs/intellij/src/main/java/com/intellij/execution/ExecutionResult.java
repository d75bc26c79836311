// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.ExecutionResult (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;

/**
 * The process a run started and the console that shows it.
 */
public interface ExecutionResult {
    ExecutionConsole getExecutionConsole();

    ProcessHandler getProcessHandler();
}

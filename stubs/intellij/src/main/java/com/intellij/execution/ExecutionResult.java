// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.ExecutionResult (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;

/**
 * The process a run started.
 */
public interface ExecutionResult {
    ProcessHandler getProcessHandler();
}

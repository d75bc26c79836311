// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configurations.RunProfile (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;

import javax.swing.Icon;

/**
 * Something that can be run: it gives the state that starts the run.
 */
public interface RunProfile {
    RunProfileState getState(Executor executor, ExecutionEnvironment environment) throws ExecutionException;

    String getName();

    default Icon getIcon() {
        return null;
    }
}

// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.ui.RunContentDescriptor (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;

/**
 * What a started run shows: its process and name.
 */
public class RunContentDescriptor {
    private final ProcessHandler processHandler;
    private final String displayName;

    public RunContentDescriptor(ProcessHandler processHandler, String displayName) {
        this.processHandler = processHandler;
        this.displayName = displayName;
    }

    public ProcessHandler getProcessHandler() {
        return processHandler;
    }

    public String getDisplayName() {
        return displayName;
    }
}

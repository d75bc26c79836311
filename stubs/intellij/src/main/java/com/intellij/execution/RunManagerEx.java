// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.RunManagerEx (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution;

import com.intellij.openapi.project.Project;

/**
 * The run manager with its extended calls.
 */
public abstract class RunManagerEx extends RunManager {
    public static RunManagerEx getInstanceEx(Project project) {
        return (RunManagerEx) getInstance(project);
    }
}

// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.Executor (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution;

import javax.swing.Icon;

/**
 * A way of running a configuration (run, debug).
 */
public abstract class Executor {
    public abstract String getId();

    public abstract String getActionName();

    public abstract Icon getIcon();

    public String getStartActionText() {
        return getActionName();
    }
}

// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.executors.DefaultDebugExecutor (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;
import com.intellij.icons.AllIcons;

import javax.swing.Icon;

/**
 * The executor that debugs a configuration.
 */
public class DefaultDebugExecutor extends Executor {
    public static final String EXECUTOR_ID = "Debug";

    @Override
    public String getId() {
        return EXECUTOR_ID;
    }

    @Override
    public String getActionName() {
        return "Debug";
    }

    @Override
    public Icon getIcon() {
        return AllIcons.Actions.StartDebugger;
    }
}

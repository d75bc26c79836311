// Stand-in for the IntelliJ Platform 183 interface com.intellij.xdebugger.XDebugSession (XDebugger, absent from the Debian jars), with the members 025_studio calls.
package com.intellij.xdebugger;

import com.intellij.execution.ui.ConsoleView;

/**
 * A debug session: its console and listeners; it runs until stopped.
 */
public interface XDebugSession {
    ConsoleView getConsoleView();

    void addSessionListener(XDebugSessionListener listener);

    boolean isStopped();

    void stop();
}

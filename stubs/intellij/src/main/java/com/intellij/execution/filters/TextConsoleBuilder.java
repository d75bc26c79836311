// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.filters.TextConsoleBuilder (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.filters;

import com.intellij.execution.ui.ConsoleView;

/**
 * Builds a console.
 */
public abstract class TextConsoleBuilder {
    public abstract ConsoleView getConsole();

    public abstract void setViewer(boolean isViewer);
}

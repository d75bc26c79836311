// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.ui.ConsoleView (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.ui;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.process.ProcessHandler;

/**
 * A console of a run: printed text and links, and the output of an attached process.
 */
public interface ConsoleView extends ExecutionConsole {
    void print(String text, ConsoleViewContentType contentType);

    void printHyperlink(String hyperlinkText, HyperlinkInfo info);

    void clear();

    void attachToProcess(ProcessHandler processHandler);
}

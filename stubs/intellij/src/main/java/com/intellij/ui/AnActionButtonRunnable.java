// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.AnActionButtonRunnable (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

/**
 * What a ToolbarDecorator button does.
 */
public interface AnActionButtonRunnable {
    void run(AnActionButton button);
}

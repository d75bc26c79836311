// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.ui.ExecutionConsole (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

/**
 * The view of a run.
 */
public interface ExecutionConsole extends Disposable {
    JComponent getComponent();

    JComponent getPreferredFocusableComponent();
}

// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.WindowWrapper (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;

import java.awt.Window;

/**
 * A window shown for a component.
 */
public interface WindowWrapper extends Disposable {
    void show();

    Window getWindow();
}

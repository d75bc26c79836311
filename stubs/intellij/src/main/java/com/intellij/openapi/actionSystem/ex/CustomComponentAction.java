// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.actionSystem.ex.CustomComponentAction (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.Presentation;

import javax.swing.JComponent;

/**
 * An action shown on a toolbar as its own component.
 */
public interface CustomComponentAction {
    JComponent createCustomComponent(Presentation presentation);
}

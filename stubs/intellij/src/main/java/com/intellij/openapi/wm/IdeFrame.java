// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.wm.IdeFrame (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.wm;

import javax.swing.JComponent;

/**
 * The IDE's window of a project.
 */
public interface IdeFrame {
    JComponent getComponent();
}

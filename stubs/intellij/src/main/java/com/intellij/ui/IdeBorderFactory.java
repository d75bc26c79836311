// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.IdeBorderFactory (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Borders of the IDE's panels.
 */
public class IdeBorderFactory {
    public static Border createEmptyBorder(int top, int left, int bottom, int right) {
        return BorderFactory.createEmptyBorder(top, left, bottom, right);
    }

    public static TitledBorder createTitledBorder(String title) {
        return BorderFactory.createTitledBorder(title);
    }
}

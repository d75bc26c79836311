// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.components.JBScrollBar (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui.components;

import javax.swing.JScrollBar;

public class JBScrollBar extends JScrollBar {
    public JBScrollBar() {
    }

    public JBScrollBar(int orientation) {
        super(orientation);
    }
}

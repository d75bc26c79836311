// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.components.JBTabbedPane (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui.components;

import javax.swing.JTabbedPane;

public class JBTabbedPane extends JTabbedPane {
    public JBTabbedPane() {
    }

    public JBTabbedPane(int tabPlacement) {
        super(tabPlacement);
    }
}

// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.tabs.TabInfo (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui.tabs;

import javax.swing.JComponent;

/**
 * A tab: its component and title.
 */
public class TabInfo {
    private final JComponent component;
    private String text;

    public TabInfo(JComponent component) {
        this.component = component;
    }

    public JComponent getComponent() {
        return component;
    }

    public TabInfo setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }
}

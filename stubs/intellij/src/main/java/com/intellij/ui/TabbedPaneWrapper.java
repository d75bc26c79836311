// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.TabbedPaneWrapper (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import com.intellij.openapi.Disposable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Tabs of components.
 */
public class TabbedPaneWrapper {
    private final JTabbedPane tabbedPane = new JTabbedPane();

    /**
     * The disposable is ignored; IntelliJ's wrapper ties its tabs to the parent's disposal.
     */
    public TabbedPaneWrapper(Disposable parentDisposable) {
    }

    public void addTab(String title, Icon icon, JComponent component, String tip) {
        tabbedPane.addTab(title, icon, component, tip);
    }

    public void addTab(String title, JComponent component) {
        tabbedPane.addTab(title, component);
    }

    public void setSelectedIndex(int index) {
        tabbedPane.setSelectedIndex(index);
    }

    public void setSelectedComponent(JComponent component) {
        tabbedPane.setSelectedComponent(component);
    }

    public int getSelectedIndex() {
        return tabbedPane.getSelectedIndex();
    }

    public JComponent getComponent() {
        return tabbedPane;
    }
}

// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.GuiUtils (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JSplitPane;

/**
 * Helpers over Swing forms.
 */
public class GuiUtils {
    /** Gives the split panes of a form a thin divider, as the IDE's splitters have. */
    public static void replaceJSplitPaneWithIDEASplitter(Container root) {
        for (Component component : root.getComponents()) {
            // Each JSplitPane stays in place; the platform swaps in its own splitter.
            if (component instanceof JSplitPane) {
                ((JSplitPane) component).setDividerSize(1);
            }
            if (component instanceof Container) {
                replaceJSplitPaneWithIDEASplitter((Container) component);
            }
        }
    }
}

// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.ScrollPaneFactory (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import com.intellij.ui.components.JBScrollPane;

import javax.swing.JScrollPane;
import java.awt.Component;

/**
 * Creates scroll panes.
 */
public class ScrollPaneFactory {
    public static JScrollPane createScrollPane(Component view) {
        return new JBScrollPane(view);
    }

    public static JScrollPane createScrollPane(Component view, boolean withoutBorder) {
        JScrollPane pane = new JBScrollPane(view);
        if (withoutBorder) {
            pane.setBorder(null);
        }
        return pane;
    }

    public static JScrollPane createScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
        return new JBScrollPane(view, vsbPolicy, hsbPolicy);
    }
}

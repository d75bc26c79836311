// Stand-in for the IntelliJ Platform 183 class com.intellij.util.ui.tree.TreeUtil (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.util.ui.tree;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.KeyStroke;

/**
 * Helpers over Swing trees.
 */
public class TreeUtil {
    public static void expandAll(JTree tree) {
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
    }

    public static void collapseAll(JTree tree) {
        for (int row = tree.getRowCount() - 1; row > 0; row--) {
            tree.collapseRow(row);
        }
    }

    /** Home and End select the first and last rows. */
    public static void installActions(JTree tree) {
        tree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "selectFirst");
        tree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "selectLast");
        tree.getActionMap().put("selectFirst", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                tree.setSelectionRow(0);
            }
        });
        tree.getActionMap().put("selectLast", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                tree.setSelectionRow(tree.getRowCount() - 1);
            }
        });
    }
}

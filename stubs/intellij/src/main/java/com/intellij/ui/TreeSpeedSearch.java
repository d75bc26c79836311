// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.TreeSpeedSearch (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Typing in a tree selects the first visible row whose text starts with what was typed.
 */
public class TreeSpeedSearch {
    private final JTree tree;
    private final StringBuilder typed = new StringBuilder();

    public TreeSpeedSearch(JTree tree) {
        this.tree = tree;
        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                if (c == KeyEvent.VK_ESCAPE) {
                    typed.setLength(0);
                } else if (!Character.isISOControl(c)) {
                    typed.append(c);
                    // Searches on each key with no popup of the typed text, unlike the platform's
                    // speed search.
                    find(typed.toString());
                }
            }
        });
    }

    /** Selects the first visible row whose text starts with the prefix (case ignored); false if none does. */
    public boolean find(String prefix) {
        String wanted = prefix.toLowerCase();
        for (int row = 0; row < tree.getRowCount(); row++) {
            TreePath path = tree.getPathForRow(row);
            if (String.valueOf(path.getLastPathComponent()).toLowerCase().startsWith(wanted)) {
                tree.setSelectionRow(row);
                return true;
            }
        }
        return false;
    }
}

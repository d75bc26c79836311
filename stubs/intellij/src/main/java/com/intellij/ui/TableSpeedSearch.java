// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.TableSpeedSearch (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTable;

/**
 * Typing in a table selects the first cell whose text starts with what was typed.
 */
public class TableSpeedSearch {
    private final JTable table;
    private final StringBuilder typed = new StringBuilder();

    public TableSpeedSearch(JTable table) {
        this.table = table;
        table.addKeyListener(new KeyAdapter() {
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

    /** Selects the first cell whose text starts with the prefix (case ignored); false if none does. */
    public boolean find(String prefix) {
        String wanted = prefix.toLowerCase();
        for (int row = 0; row < table.getRowCount(); row++) {
            for (int column = 0; column < table.getColumnCount(); column++) {
                Object value = table.getValueAt(row, column);
                if (value != null && value.toString().toLowerCase().startsWith(wanted)) {
                    table.changeSelection(row, column, false, false);
                    return true;
                }
            }
        }
        return false;
    }
}

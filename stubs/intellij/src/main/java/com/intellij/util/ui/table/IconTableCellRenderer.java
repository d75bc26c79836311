// Stand-in for the IntelliJ Platform 183 class com.intellij.util.ui.table.IconTableCellRenderer (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.util.ui.table;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a table cell's value as the icon getIcon gives for it.
 */
public abstract class IconTableCellRenderer<T> extends DefaultTableCellRenderer {
    protected abstract Icon getIcon(T value, JTable table, int row);

    protected boolean isCenterAlignment() {
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
                                                   int row, int column) {
        super.getTableCellRendererComponent(table, value, selected, focus, row, column);
        setIcon(value == null ? null : getIcon((T) value, table, row));
        setHorizontalAlignment(isCenterAlignment() ? CENTER : LEFT);
        return this;
    }
}

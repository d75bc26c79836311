/*
 * Defines a job table column whose cells are drawn in red text. Each constructor attaches the
 * renderer, directly or by delegating. The renderer runs the default handling first, so the text,
 * selection background and border come from it, and then overrides only the foreground color.
 */
package com.aliyun.odps.studio.job.info;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class JobLatencyColumn extends JobTableColumn {
    public JobLatencyColumn(String columnName, int index, boolean hidden) {
        this(columnName, index, hidden, false);
    }

    public JobLatencyColumn(String columnName, int index, boolean hidden, boolean permamentRemoved) {
        super(columnName, index, hidden, permamentRemoved);
        setCellRenderer(new LatencyCellRenderer());
    }

    public JobLatencyColumn(String columnName, int index, int width, boolean hidden, boolean permamentRemoved) {
        super(columnName, index, width, hidden, permamentRemoved);
        setCellRenderer(new LatencyCellRenderer());
    }

    private static class LatencyCellRenderer extends DefaultTableCellRenderer {
        public LatencyCellRenderer() {

        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Update always
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // This is set on every call because one renderer instance draws every cell. The red
            // replaces the foreground the default handling just chose, including on selected rows.
            this.setForeground(Color.red);

            return this;
        }
    }
}

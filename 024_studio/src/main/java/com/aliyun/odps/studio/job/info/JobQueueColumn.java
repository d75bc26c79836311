/*
 * Defines a job table column that shows queue information as position/priority through a renderer
 * that each constructor attaches directly or by delegating. The renderer runs the default handling
 * for colors and border first and then always replaces the text, so the cell never shows the
 * value's own string form.
 */
package com.aliyun.odps.studio.job.info;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class JobQueueColumn extends JobTableColumn {
    public JobQueueColumn(String columnName, int index, boolean hidden) {
        this(columnName, index, hidden, false);
    }

    public JobQueueColumn(String columnName, int index, boolean hidden, boolean permamentRemoved) {
        super(columnName, index, hidden, permamentRemoved);
        setCellRenderer(new QueueTableCellRenderer());
    }

    public JobQueueColumn(String columnName, int index, int width, boolean hidden, boolean permanetRemoved) {
        super(columnName, index, width, hidden, permanetRemoved);
        setCellRenderer(new QueueTableCellRenderer());
    }

    private static class QueueTableCellRenderer extends DefaultTableCellRenderer {
        public QueueTableCellRenderer() {
            // nop
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Update always
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // The value must be an InstanceQueueInfo or null. A missing position or priority
            // becomes a dash, so position 3 with no priority renders as 3/- in underlined dark
            // blue HTML. A null value shows plain -/- without HTML.
            InstanceQueueInfo queueInfo = (InstanceQueueInfo) value;
            if (queueInfo != null) {
                String priority = null != queueInfo.getPriority() ? String.valueOf(queueInfo.getPriority()) : "-";
                String position = null != queueInfo.getQueuePosition() ? String.valueOf(queueInfo.getQueuePosition()) : "-";
                setText("<html><font color=\"#000099\"><u>" + position + "/" + priority + "</u></font></html>");
            } else {
                setText("-/-");
            }
            return this;
        }
    }
}

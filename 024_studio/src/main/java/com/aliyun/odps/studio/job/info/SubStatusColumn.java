package com.aliyun.odps.studio.job.info;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The sub status of a queued job, drawn as a link: the cell's action shows its history.
 */
public class SubStatusColumn extends JobTableColumn {
    public SubStatusColumn(String columnName, int index, int width, boolean hidden, boolean permanetRemoved) {
        super(columnName, index, width, hidden, permanetRemoved);
        // Every cell of this column goes through the renderer below, so a cell whose value is no
        // InstanceStatus shows blank rather than the value's own text.
        setCellRenderer(new SubStatusTableCellRenderer());
    }

    private static class SubStatusTableCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The super call sets the colours, font and border for selection and focus first; the
            // text and tooltip set after it replace the text it put in.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // A cell without an InstanceStatus, or one without a sub status, stays empty.
            String subStatus = value instanceof InstanceStatus ? ((InstanceStatus) value).getSubStatusName() : null;
            // An empty text keeps the cell blank; the blue underline only makes the sub status
            // look like a link.
            setText(null == subStatus ? "" : "<html><font color=\"#000099\"><u>" + subStatus + "</u></font></html>");
            // A null tooltip turns the tooltip off, so blank cells show none.
            setToolTipText(subStatus);
            return this;
        }
    }
}

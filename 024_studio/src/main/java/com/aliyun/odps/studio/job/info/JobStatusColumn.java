/*
 * Defines a job table column that shows an instance status as bold, colored HTML text through a
 * renderer that each constructor attaches directly or by delegating. The renderer runs the default
 * handling first. For a non-null status it then replaces the text, foreground and font; for null
 * it keeps the default output.
 */
package com.aliyun.odps.studio.job.info;

import com.aliyun.odps.studio.component.util.ColorUtil;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class JobStatusColumn extends JobTableColumn {
    public JobStatusColumn(String columnName, int index, boolean hidden) {
        this(columnName, index, hidden, false);
    }

    public JobStatusColumn(String columnName, int index, boolean hidden, boolean permamentRemoved) {
        super(columnName, index, hidden, permamentRemoved);
        setCellRenderer(new StatusTableCellRenderer());
    }

    public JobStatusColumn(String columnName, int index, int width, boolean hidden, boolean permanetRemoved) {
        super(columnName, index, width, hidden, permanetRemoved);
        setCellRenderer(new StatusTableCellRenderer());
    }

    private static class StatusTableCellRenderer extends DefaultTableCellRenderer {
        public StatusTableCellRenderer() {

        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            // Update always
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // The value must be an InstanceStatus or null; other types fail the cast.
            InstanceStatus status = (InstanceStatus) value;
            if (null != status) {
                StringBuilder builder = new StringBuilder("<html>");
                builder.append(status.getStatusName());
                // Only a status with a sub-status name sets a tooltip, and the tooltip is that
                // sub-status name.
                if (null != status.getSubStatusName()) {
                    builder.append("<br>").append("</html>").append(status.getSubStatusName());
                    setToolTipText(status.getSubStatusName());
                } else {
                    builder.append("</html>");
                }

                setText(builder.toString());
                // The foreground is looked up by status name alone, so the same status gets the
                // same color whether or not its row is selected.
                setForeground(ColorUtil.getColorByStatus(status.getStatusName()));
                Font font = getFont();
                // Bold is OR-ed into the current style, so an italic font becomes bold italic, and
                // the size is always set to 10.
                setFont(new Font(font.getName(), font.getStyle() | Font.BOLD, 10));
            }

            return this;
        }
    }
}

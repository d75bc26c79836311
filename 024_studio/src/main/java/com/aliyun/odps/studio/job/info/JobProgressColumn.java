/*
 * Defines a job table column that draws a numeric progress as a bar with a percentage label. The
 * renderer extends the status progress pane and is attached by each constructor. On every call it
 * matches the background to the row's selection state, and for a non-null value it also updates
 * the label text, bar value, label color and label font.
 */
package com.aliyun.odps.studio.job.info;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class JobProgressColumn extends JobTableColumn {
    public JobProgressColumn(String columnName, int index, boolean hidden) {
        this(columnName, index, hidden, false);
    }

    public JobProgressColumn(String columnName, int index, boolean hidden, boolean permamentRemoved) {
        super(columnName, index, hidden, permamentRemoved);
        setCellRenderer(new JobProgressCellRenderer());
    }

    public JobProgressColumn(String columnName, int index, int width, boolean hidden, boolean permamentRemoved) {
        super(columnName, index, width, hidden, permamentRemoved);
        setCellRenderer(new JobProgressCellRenderer());
    }

    private static class JobProgressCellRenderer extends StatusProgressPane implements TableCellRenderer {
        public JobProgressCellRenderer() {

        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The cell value must be a Double or null; other types fail the cast. It is treated as
            // a fraction, where 1.0 means 100.
            Double progress = (Double) value;
            if (isSelected) {
                setBackground(table.getSelectionBackground());
            } else {
                setBackground(table.getBackground());
            }
            // A negative progress shows as 0. Otherwise the fraction is multiplied by 100 and
            // truncated, so 0.456 becomes 45 and the label reads 45%.
            if (null != progress) {
                // set number
                Integer display = progress < 0 ? 0 : (int) (progress * 100);
                // The bar gets at least 1 even when the label reads 0%, so a zero or negative
                // progress still draws a small filled part.
                setLabelText(String.format("%d%%", display));
                // set progress
                setProgress(display == 0 ? 1 : display);
                // Font.
                setLabelForeground(table.getForeground());
                Font font = getLabelFont();
                // A label font larger than 10 points is replaced by a 10-point font with the same
                // name and style. A font of 10 points or smaller is kept as it is.
                if (font.getSize() > 10) {
                    setLabelFont(new Font(font.getName(), font.getStyle(), 10));
                }
            }
            return this;
        }
    }

}

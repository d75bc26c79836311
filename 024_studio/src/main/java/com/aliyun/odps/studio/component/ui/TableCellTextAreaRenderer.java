/*
 * Table cell renderer that draws annotation cells with a widget sized to the cell and every other
 * value with a shared DefaultTableCellRenderer label. Integral numbers are formatted with US digit
 * grouping, while Double, Float and BigDecimal values pass through unformatted. Text longer than
 * StringUtil.MAX_DISPLAY_LENGTH is cut to that length, and its tooltip becomes a bundled notice.
 * The class is itself a word-wrapping JTextArea that takes the column width and the label's
 * colours, yet the component returned to the table is the label or the widget.
 */
package com.aliyun.odps.studio.component.ui;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;

import java.awt.Component;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TableCellTextAreaRenderer extends JTextArea
        implements TableCellRenderer {

    private int horizontalAlignment;

    /**
     * Delegate that builds the label for non-annotation cells; DefaultTableCellRenderer returns
     * itself, so one label instance is reused for every such cell.
     */
    private DefaultTableCellRenderer reference = new DefaultTableCellRenderer();

    public TableCellTextAreaRenderer() {
        this(JLabel.CENTER);
    }

    public TableCellTextAreaRenderer(int horizontalAlignment) {
        setLineWrap(true);
        setWrapStyleWord(true);

        this.horizontalAlignment = horizontalAlignment;
    }

    @Override
    public Component getTableCellRendererComponent(
            JTable table, Object value,
            boolean isSelected, boolean hasFocus,
            int row, int column) {

        JLabel label = null;
        if (value instanceof TableAnnotationCell) {
            TableAnnotationCell cellModel = (TableAnnotationCell)value;
            // Passing true includes the intercell spacing, so the widget covers the whole cell
            // rectangle.
            Rectangle rectangle = table.getCellRect(row, column, true);
            AnnotationCellWidget widget = new AnnotationCellWidget(cellModel, rectangle.width, rectangle.height);

            if (isSelected) {
                widget.setBackground(table.getSelectionBackground());
                widget.setForeground(table.getSelectionForeground());
            } else {
                widget.setForeground(table.getForeground());
                widget.setBackground(table.getBackground());
            }

            // Returned early, so the alignment, tooltip and sizing steps below apply only to label
            // cells.
            return widget;

        } else if (value instanceof Number) {
            Object display = value;
            // Example: Long 1234567 shows as "1,234,567", while Double 1234.5 is handed to the
            // delegate unchanged.
            if(!isDecimal((Number) value)) {
                display = NumberFormat.getNumberInstance(Locale.US).format(value);
            }
            label = (JLabel)reference.getTableCellRendererComponent(table, display, isSelected, hasFocus, row, column);
            label.setHorizontalAlignment(horizontalAlignment);
            label.setToolTipText(String.valueOf(display));
        } else {
            // A null value shows as empty text; a value one character over the limit is cut to the
            // limit, and its tooltip is replaced by the notice.
            boolean largeColumn = value != null && value.toString().length() > StringUtil.MAX_DISPLAY_LENGTH;
            String display = value == null ? "" : (largeColumn ? value.toString().substring(0, StringUtil.MAX_DISPLAY_LENGTH) : value.toString());
            label = (JLabel)reference.getTableCellRendererComponent(table, display, isSelected, hasFocus, row, column);
            label.setHorizontalAlignment(horizontalAlignment);
            if (!largeColumn)
                label.setToolTipText(display);
            else
                label.setToolTipText(StudioBundle.msg("jobExplorerView.runResult.largeCellTips"));
        }

        label.setVerticalAlignment(JLabel.CENTER);

        TableColumn col = table.getColumnModel().getColumn(column);
        setSize(col.getWidth(), 0);

        setForeground(label.getForeground());
        setBackground(label.getBackground());
        setBorder(label.getBorder());
        setAlignmentY(TOP_ALIGNMENT);

        return label;
    }

    private boolean isDecimal(Number number) {
        return number instanceof Double ||
                number instanceof Float ||
                number instanceof BigDecimal;
    }
}

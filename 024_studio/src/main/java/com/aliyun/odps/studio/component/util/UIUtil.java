/*
 * Swing helpers for tables, titled panels, bold fonts, null-aware comparators and clipboard
 * copying. transToText turns a JTable's selection into tab-separated text, or the whole table when
 * nothing is selected, and copyTableSelectedToClipboard passes that text to copyToClipboard.
 * scrollTable and buildTableSortListener attach listeners that react to viewport changes and to
 * finished sorts. The class keeps no state of its own beyond the separator constant; everything
 * else lives in the components passed in.
 */
package com.aliyun.odps.studio.component.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

public class UIUtil {
    /**
     * Tab placed between cells; its length is also added to each header underline segment.
     */
    private static final String COLUMN_SEPARATOR = "\t";

    /**
     * Returns a scroll pane whose viewport listener switches the table's auto-resize mode: if the
     * table's preferred view is wider than the visible viewport, resizing is turned off so a
     * horizontal scrollbar can appear, otherwise all columns stretch to fill. Example: a 900px
     * view in a 600px viewport gives AUTO_RESIZE_OFF, and widening the viewport to 1000px gives
     * AUTO_RESIZE_ALL_COLUMNS.
     */
    public static JScrollPane scrollTable(JTable table) {
        JScrollPane sp = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.getViewport().addChangeListener(
                changeEvent -> {
                    int viewSizeWidth = sp.getViewport().getViewSize().width;
                    int jscrollWidth = sp.getViewport().getWidth();
                    if (jscrollWidth < viewSizeWidth) {
                        // The mode is only set when it differs, so repeated viewport events leave
                        // an already correct mode alone.
                        if (table.getAutoResizeMode() != JTable.AUTO_RESIZE_OFF)
                            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                    } else {
                        if (table.getAutoResizeMode() != JTable.AUTO_RESIZE_ALL_COLUMNS)
                            table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
                    }
                }
        );

        return sp;
    }

    /**
     * Places the component in the center of a BorderLayout panel with a titled border whose line
     * has zero thickness, so only the title text is drawn.
     */
    public static JPanel wrapTitle(Component component, String title) {
        JPanel wrapper = new JPanel();
        wrapper.setLayout(new BorderLayout());
        wrapper.setAutoscrolls(true);
        wrapper.add(component);
        wrapper.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.lightGray, 0), title));

        return wrapper;
    }

    /**
     * Sorts nulls before every value and otherwise uses Double.compare, so NaN sorts above all
     * numbers and -0.0 below 0.0.
     */
    public static class DoubleComparator implements Comparator<Double> {

        @Override
        public int compare(Double o1, Double o2) {
            if (null == o1 && null == o2) {
                return 0;
            } else if (null == o1) {
                return -1;
            }else if (null == o2) {
                return 1;
            } else {
                return Double.compare(o1, o2);
            }
        }
    }

    /**
     * Compares any Number by its long value with nulls first, so fractions are truncated: Double
     * 2.7 and 2.1 both become 2 and compare equal.
     */
    public static class IntegerComparator implements Comparator<Number> {
        @Override
        public int compare(Number o1, Number o2) {
            if (null == o1 && null == o2) {
                return 0;
            } else if (null == o1) {
                return -1;
            } else if (null == o2) {
                return 1;
            } else {
                // Only the sign of the difference is used, mapped to -1, 0 or 1.
                long diff = o1.longValue() - o2.longValue();

                if (diff == 0) {
                    return 0;
                } else if (diff > 0) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }
    }

    /**
     * Keeps the name and size and ORs the bold bit into the existing style, so an italic font
     * becomes bold italic.
     */
    public static Font makeBoldFont(Font font) {
        return new Font(font.getName(), font.getStyle() | Font.BOLD, font.getSize());
    }

    /**
     * Builds a listener that, after a sort, scrolls so the selected row sits at the top of the
     * visible area; invokeLater defers this until the current sorter event has been handled.
     */
    public static RowSorterListener buildTableSortListener(JTable table) {
        return e -> SwingUtilities.invokeLater(
                () -> {
                    int selected = table.getSelectedRow();
                    // No selection (-1) and row 0 are skipped, and only SORTED events cause
                    // scrolling.
                    if (selected > 0 && e.getType() == RowSorterEvent.Type.SORTED) {
                        // The target y is the view row index times the table's row height, with
                        // the current visible x, width and height; row 10 with 16px rows gives y =
                        // 160.
                        Rectangle rc = new Rectangle(table.getVisibleRect().x, selected * table.getRowHeight(), table.getVisibleRect().width, table.getVisibleRect().height);
                        table.scrollRectToVisible(rc);
                    }
                }
        );
    }

    /**
     * Replaces the system clipboard contents; the null owner means nothing is notified when the
     * contents are later replaced.
     */
    public static void copyToClipboard(String text) {
        StringSelection stringSelection = new StringSelection(text);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
    }

    /**
     * Returns the cell at getSelectedRow and getSelectedColumn, or null when the table is null or
     * either index is -1.
     */
    public static Object getTableSelectedValue(JTable table) {
        if (table != null) {
            int row = table.getSelectedRow();
            int column = table.getSelectedColumn();
            if (row >= 0 && column >= 0) {
                return table.getValueAt(row, column);
            }
        }
        return null;
    }

    /**
     * With includeHeader, first writes the column names and then a rule of '+' and '-', with name
     * length plus one dashes per column and a closing '+'. Columns "id" and "name" give
     * "id\tname\n+---+-----+\n".
     */
    public static String transToText(JTable table, boolean includeHeader) {
        StringBuilder sb = new StringBuilder();
        if (table != null) {
            if (includeHeader) {
                StringBuilder headerDataSeparator = new StringBuilder();
                for (int i = 0; i < table.getColumnCount(); i++) {
                    if (i != 0) {
                        sb.append(COLUMN_SEPARATOR);
                    }
                    String colName = table.getColumnName(i);
                    sb.append(colName);
                    headerDataSeparator.append("+");
                    for(int j = 0; j < colName.length() + COLUMN_SEPARATOR.length(); j++) {
                        headerDataSeparator.append("-");
                    }
                    if (i == table.getColumnCount() - 1) {
                        headerDataSeparator.append("+");
                    }
                }
                sb.append("\n");
                sb.append(headerDataSeparator);
                sb.append("\n");
            }

            int[] rows = table.getSelectedRows();
            int[] cols = table.getSelectedColumns();
            // Only when both the row and the column selections are empty is every row and column
            // used.
            if (rows.length == 0 && cols.length == 0) {
                rows = new int[table.getRowCount()];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = i;
                }
                cols = new int[table.getColumnCount()];
                for (int i = 0; i < cols.length; i++) {
                    cols[i] = i;
                }
            }

            // Rows are joined by newlines and cells by tabs, with no trailing newline; a null cell
            // value is appended as "null".
            boolean firstRow = true;
            for (int row : rows) {
                if (!firstRow) {
                    sb.append("\n");
                } else {
                    firstRow = false;
                }
                boolean firstCol = true;
                for (int col : cols) {
                    if (!firstCol) {
                        sb.append(COLUMN_SEPARATOR);
                    } else {
                        firstCol = false;
                    }
                    sb.append(table.getValueAt(row, col));
                }
            }
        }

        return sb.toString();
    }

    /**
     * Copies the selection without a header, and leaves the clipboard untouched unless
     * StringUtil.isNotBlank accepts the text.
     */
    public static void copyTableSelectedToClipboard(JTable table) {
        String text = transToText(table, false);
        if (StringUtil.isNotBlank(text)) {
            copyToClipboard(text);
        }
    }
}

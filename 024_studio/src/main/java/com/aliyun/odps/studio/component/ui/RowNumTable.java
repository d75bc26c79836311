/*
 * The model reads the row count from the main table on every call and returns row + 1 for each
 * row, so the numbers start at 1. Sharing the main table's selection model means a row selected in
 * either table is selected in both. A listener on the main model refreshes the numbers whenever
 * its rows change.
 */
package com.aliyun.odps.studio.component.ui;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The row header of a table: the numbers of its rows, from 1, in a column of the given width. It
 * follows the table's rows, height and selection.
 */
public class RowNumTable extends JTable {

    public RowNumTable(JTable mainTable, int width) {
        super(new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return mainTable.getRowCount();
            }

            @Override
            public int getColumnCount() {
                return 1;
            }

            @Override
            public Object getValueAt(int row, int column) {
                return row + 1;
            }
        });
        // The height is read once, at construction.
        setRowHeight(mainTable.getRowHeight());
        setSelectionModel(mainTable.getSelectionModel());
        setFocusable(false);
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        // The cells use the look and feel's table header background, so the column looks like a
        // header.
        renderer.setBackground(UIManager.getColor("TableHeader.background"));
        getColumnModel().getColumn(0).setCellRenderer(renderer);
        getColumnModel().getColumn(0).setPreferredWidth(width);
        // The viewport is sized to the preferred size, so a scroll pane showing this as its row
        // header is only as wide as the one column.
        setPreferredScrollableViewportSize(getPreferredSize());
        // The cast holds because the model is the anonymous AbstractTableModel built above. For
        // example, if the main table grows from 3 to 5 rows, the refresh re-reads getRowCount and
        // shows 1 to 5.
        mainTable.getModel().addTableModelListener(e -> ((AbstractTableModel) getModel()).fireTableDataChanged());
    }
}

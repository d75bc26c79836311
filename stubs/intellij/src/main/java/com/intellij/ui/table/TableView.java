// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.table.TableView (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui.table;

import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A table over a ListTableModel: one row per item, columns from the model's ColumnInfos (their renderers,
 * editors and widths).
 */
public class TableView<Item> extends JBTable {
    public TableView() {
        this(new ListTableModel<>(new ColumnInfo[0]));
    }

    public TableView(ListTableModel<Item> model) {
        super(model);
        setModelAndUpdateColumns(model);
    }

    @SuppressWarnings("unchecked")
    public ListTableModel<Item> getListTableModel() {
        return (ListTableModel<Item>) super.getModel();
    }

    public void setModelAndUpdateColumns(ListTableModel<Item> model) {
        setModel(model);
        createDefaultColumnsFromModel();
        updateColumnSizes();
    }

    public void updateColumnSizes() {
        ColumnInfo[] columns = getListTableModel().getColumnInfos();
        for (int i = 0; i < columns.length && i < getColumnModel().getColumnCount(); i++) {
            int width = columns[i].getWidth(this);
            if (width > 0) {
                TableColumn column = getColumnModel().getColumn(i);
                column.setPreferredWidth(width);
                column.setMaxWidth(width);
                column.setMinWidth(width);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public TableCellRenderer getCellRenderer(int row, int column) {
        ColumnInfo<Item, ?> info = getListTableModel().getColumnInfos()[convertColumnIndexToModel(column)];
        TableCellRenderer renderer = info.getRenderer(getRow(row));
        return renderer != null ? renderer : super.getCellRenderer(row, column);
    }

    @Override
    @SuppressWarnings("unchecked")
    public TableCellEditor getCellEditor(int row, int column) {
        ColumnInfo<Item, ?> info = getListTableModel().getColumnInfos()[convertColumnIndexToModel(column)];
        TableCellEditor editor = info.getEditor(getRow(row));
        return editor != null ? editor : super.getCellEditor(row, column);
    }

    public Item getRow(int row) {
        return getListTableModel().getItem(convertRowIndexToModel(row));
    }

    public List<Item> getItems() {
        return getListTableModel().getItems();
    }

    public Item getSelectedObject() {
        int row = getSelectedRow();
        return row < 0 ? null : getRow(row);
    }

    public List<Item> getSelectedObjects() {
        List<Item> selected = new ArrayList<>();
        for (int row : getSelectedRows()) {
            selected.add(getRow(row));
        }
        return selected;
    }

    public void setSelection(Collection<? extends Item> selection) {
        clearSelection();
        List<Item> items = getItems();
        for (Item item : selection) {
            int index = items.indexOf(item);
            if (index >= 0) {
                int row = convertRowIndexToView(index);
                addRowSelectionInterval(row, row);
            }
        }
    }
}

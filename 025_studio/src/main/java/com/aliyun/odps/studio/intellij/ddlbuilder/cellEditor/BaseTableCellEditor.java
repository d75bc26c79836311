package com.aliyun.odps.studio.intellij.ddlbuilder.cellEditor;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Cell editor of the DDL builder's tables that edits with a combo box: subclasses build the box in
 * createSelect and select the cell's value in setDefaultValue.
 */
public abstract class BaseTableCellEditor extends AbstractCellEditor implements TableCellEditor {
    /**
     * createSelect must set this before the table starts editing, because the editor component is
     * this box as is.
     */
    protected JComboBox comboBox;

    protected abstract void createSelect();

    protected abstract void setDefaultValue();

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The value, row and column are ignored. The box shows whatever setDefaultValue selected.
        return comboBox;
    }
}

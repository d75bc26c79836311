/*
 * Shows the full text of a table's selected cell in a viewer titled with that column's name, and
 * does nothing when no value is selected.
 */
package com.aliyun.odps.studio.component.ui.action;

import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.util.UIUtil;

import javax.swing.JTable;

public class ViewCellTextAction implements TableCellAction {

    @Override
    public void doAction(JTable table) {
        Object value = UIUtil.getTableSelectedValue(table);
        if (value != null) {
            String columnName = table.getModel().getColumnName(table.getSelectedColumn());
            StudioUIManager.getInstance().getUI().showText(table, columnName, value.toString());
        }
    }
}

/*
 * Cell action whose default overload forwards the table's current selection to the three-argument
 * doAction.
 */
package com.aliyun.odps.studio.component.ui;

import javax.swing.JTable;

public interface TableCellAction extends com.aliyun.odps.studio.component.ui.action.TableCellAction {

    public void doAction(JTable table, int row, int column);

    /** Acts on the selected cell. */
    default void doAction(JTable table) {
        // JTable reports -1 for row and column when nothing is selected, so implementations
        // receive -1 in that case.
        doAction(table, table.getSelectedRow(), table.getSelectedColumn());
    }

}

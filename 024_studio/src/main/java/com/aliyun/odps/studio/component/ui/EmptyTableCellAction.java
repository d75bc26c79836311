/*
 * No-op TableCellAction: doAction ignores the table and the cell it is given.
 */
package com.aliyun.odps.studio.component.ui;

import javax.swing.JTable;

public class EmptyTableCellAction implements TableCellAction {
    @Override
    public void doAction(JTable table, int row, int column) {
        // do nothing
    }
}

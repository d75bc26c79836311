/*
 * One operation performed on a given JTable.
 */
package com.aliyun.odps.studio.component.ui.action;

import javax.swing.JTable;

public interface TableCellAction {
    void doAction(JTable table);
}

package com.aliyun.odps.studio.component.ui;

import javax.swing.JTable;

public interface TableCellAction {

    public void doAction(JTable table, int row, int column);

}

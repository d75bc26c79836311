/*
 * Empty subclass of JBTable, so it behaves exactly like JBTable.
 */
package com.aliyun.odps.studio.intellij.component.ui;

import com.intellij.ui.table.JBTable;

public class DataGridTable extends JBTable {
}

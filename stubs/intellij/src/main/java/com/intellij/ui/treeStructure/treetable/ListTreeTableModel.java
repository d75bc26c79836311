// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.treeStructure.treetable.ListTreeTableModel (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui.treeStructure.treetable;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import com.intellij.util.ui.ColumnInfo;

/**
 * A tree model whose columns are column infos: each column's value of a node is its info's value of it.
 */
public class ListTreeTableModel extends DefaultTreeModel implements TreeTableModel {
    private final ColumnInfo[] columns;

    public ListTreeTableModel(TreeNode root, ColumnInfo[] columns) {
        super(root);
        this.columns = columns;
    }

    public ColumnInfo[] getColumnInfos() {
        return columns;
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) {
        return columns[column].getName();
    }

    @Override
    public Class getColumnClass(int column) {
        return columns[column].getColumnClass();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object getValueAt(Object node, int column) {
        return columns[column].valueOf(node);
    }
}

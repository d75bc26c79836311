// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.treeStructure.treetable.TreeTableModel (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui.treeStructure.treetable;

import javax.swing.tree.TreeModel;

/**
 * A tree model with columns; a column whose class is TreeTableModel shows the tree.
 */
public interface TreeTableModel extends TreeModel {
    int getColumnCount();

    String getColumnName(int column);

    Class getColumnClass(int column);

    Object getValueAt(Object node, int column);
}

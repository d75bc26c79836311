/*
 * Column that shows each tree node's name, yielding null for a null node; reporting TreeTableModel
 * as its column class marks it as the column drawn with the tree hierarchy.
 */
package com.aliyun.odps.studio.intellij.job.ui.basic;

import com.intellij.ui.treeStructure.treetable.TreeTableModel;
import com.intellij.util.ui.ColumnInfo;

import org.jetbrains.annotations.Nullable;

public class BasicTableKeyColumn extends ColumnInfo<BasicTreeNode, String> {

    public BasicTableKeyColumn(String name) {
        super(name);
    }

    @Nullable
    @Override
    public String valueOf(BasicTreeNode treeNode) {
        if (null != treeNode) {
            return treeNode.getName();
        }
        return null;
    }

    @Override
    public Class<?> getColumnClass() {
        return TreeTableModel.class;
    }
}

/*
 * Column that packs a node's value and its display settings (text, tooltip, colour, diff value and
 * average delta) into a NodeValue that the table can render.
 */
package com.aliyun.odps.studio.intellij.job.ui.basic;

import com.intellij.util.ui.ColumnInfo;

import org.jetbrains.annotations.Nullable;

public class BasicTableValueColumn extends ColumnInfo<BasicTreeNode, Object> {

    public BasicTableValueColumn(String name) {
        super(name);
    }

    @Nullable
    @Override
    public Object valueOf(BasicTreeNode treeNode) {
        if (null != treeNode) {
            // A new NodeValue is built on every call, so later changes to the node show up the
            // next time the cell is read.
            NodeValue nodeValue = new NodeValue(treeNode.getValue());
            nodeValue.setText(treeNode.getValueText());
            nodeValue.setToolTipText(treeNode.getValueTooltip());
            nodeValue.setForegroundColor(treeNode.getValueColor());
            nodeValue.setDiffValue(treeNode.getDiffValue());
            nodeValue.setAvgDelta(treeNode.getAvgDelta());
            return nodeValue;
        }
        return null;
    }
}

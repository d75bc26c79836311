/*
 * A Swing tree node that holds a name, a value and optional display data (diff name, diff value,
 * average delta, text, tooltip, colour). Children added through add are indexed by name, so
 * hasChild, getChildByName and replaceChildNode look them up in a map instead of scanning.
 * removeAllChildren drops that index together with the children.
 */
package com.aliyun.odps.studio.intellij.job.ui.basic;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class BasicTreeNode extends DefaultMutableTreeNode {

    //common node info
    private String name;
    private String diffName;
    private Object value;
    private Object diffValue;
    private Double avgDelta;
    private String valueText;
    private String valueTooltip;
    private Color valueColor;

    /**
     * Maps a child's name to its position among the children; it stays null until the first add.
     */
    private Map<String, Integer> childrenIdx;

    public BasicTreeNode() {
    }

    public BasicTreeNode(String name) {
        // A node built from a name alone gets an empty string as its value.
        this(name, "");
    }

    public BasicTreeNode(String name, Object value) {
        this.name = name;
        this.value = value;
        // The name is set as the user object, so the tree's default rendering shows the name.
        setUserObject(name);
    }

    public BasicTreeNode(String name, Object value, Object diffValue) {
        this(name, value);
        setDiffValue(diffValue);
    }

    public BasicTreeNode(String name, Object value, Object diffValue, Double avgDelta) {
        this(name, value, diffValue);
        setAvgDelta(avgDelta);
    }

    @Override
    public void add(MutableTreeNode newChild) {
        if (null == childrenIdx) {
            childrenIdx = new HashMap<>();
        }
        // The map is created before this type check, so a rejected child still leaves an empty map
        // behind.
        if (!(newChild instanceof BasicTreeNode)) {
            throw new IllegalArgumentException("Invalid tree node type! Should be BasicTreeNode!");
        }
        // The position is read before the child is added, so it is the new child's index: with two
        // children, the new one gets 2. A repeated name replaces the earlier entry with the newer
        // index.
        childrenIdx.put(((BasicTreeNode) newChild).getName(), getChildCount());
        super.add(newChild);
    }

    /**
     * Takes the slot of the existing child with the same name, so the other children keep their
     * positions; an unknown name or a null node changes nothing.
     */
    public void replaceChildNode(BasicTreeNode newChild) {
        if (null != newChild && getChildCount() > 0) {
            Integer index = childrenIdx.get(newChild.getName());
            if (index != null) {
                remove(index.intValue());
                insert(newChild, index);
            }
        }
    }

    public boolean hasChild(String nodeName) {
        return null == childrenIdx ? false : childrenIdx.get(nodeName) != null;
    }

    @Override
    public void removeAllChildren() {
        // The index is cleared along with the children, so later lookups return nothing until add
        // is called again.
        childrenIdx = null;
        super.removeAllChildren();
    }

    public BasicTreeNode getChildByName(String nodeName) {
        if (null == childrenIdx) {
            return null;
        }

        Integer index = childrenIdx.get(nodeName);
        if (null != index) {
            // The cast holds for indexed children because add refuses any child that is not a
            // BasicTreeNode.
            return (BasicTreeNode) getChildAt(index);
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getDiffName() {
        return diffName;
    }

    public void setDiffName(String diffName) {
        this.diffName = diffName;
    }

    public Object getValue() {
        return value;
    }

    public Object getDiffValue() {
        return diffValue;
    }

    public void setDiffValue(Object diffValue) {
        this.diffValue = diffValue;
    }

    public Double getAvgDelta() {
        return avgDelta;
    }

    public void setAvgDelta(Double avgDelta) {
        this.avgDelta = avgDelta;
    }

    public String getValueText() {
        return valueText;
    }

    public void setValueText(String valueText) {
        this.valueText = valueText;
    }

    public String getValueTooltip() {
        return valueTooltip;
    }

    public void setValueTooltip(String valueTooltip) {
        this.valueTooltip = valueTooltip;
    }

    public Color getValueColor() {
        return valueColor;
    }

    public void setValueColor(Color valueColor) {
        this.valueColor = valueColor;
    }
}

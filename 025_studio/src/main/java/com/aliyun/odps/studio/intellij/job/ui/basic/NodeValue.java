/*
 * Holds the data behind one value cell of the tree table. It keeps the raw value, plus an optional
 * comparison value and average delta that MyTreeTable's renderer uses to flag increases. It also
 * carries optional display overrides for text, colour and tooltip. toString supplies the cell's
 * default text.
 */
package com.aliyun.odps.studio.intellij.job.ui.basic;

import java.awt.Color;

import javax.swing.Icon;

public class NodeValue {
    /**
     * Set only through the constructor; every other field starts as null until a setter is called.
     */
    private Object value;
    private Object diffValue;
    /**
     * The threshold for ABSOLUTE mode: a difference above it shows a yellow arrow, and above twice
     * it a red arrow.
     */
    private Double avgDelta;
    private Color foregroundColor;
    private Icon icon;
    private String text;
    private String toolTipText;

    public NodeValue(Object value) {
        this.value = value;
    }

    public void setDiffValue(Object diffValue) {
        this.diffValue = diffValue;
    }

    /**
     * The text override wins over the value. When both are null the result is an empty string, so
     * the cell shows blank rather than "null".
     */
    public String toString() {
        if (text != null) {
            return text;
        } else if (value != null) {
            return value.toString();
        }
        return "";
    }

    public Object getValue() {
        return value;
    }

    public Object getDiffValue() {
        return diffValue;
    }

    public Double getAvgDelta() {
        return avgDelta;
    }

    public void setAvgDelta(Double avgDelta) {
        this.avgDelta = avgDelta;
    }

    public Color getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(Color foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getToolTipText() {
        return toolTipText;
    }

    public void setToolTipText(String toolTipText) {
        this.toolTipText = toolTipText;
    }
}

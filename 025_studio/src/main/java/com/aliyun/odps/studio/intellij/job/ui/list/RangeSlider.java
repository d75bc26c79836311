package com.aliyun.odps.studio.intellij.job.ui.list;

import javax.swing.JSlider;

/**
 * A slider over a range: the lower value is the slider's value and the upper value its value plus
 * extent, so the two stay ordered.
 */
public class RangeSlider extends JSlider {

    public RangeSlider(int min, int max, int lower, int upper) {
        super(min, max);
        // The value is set before the extent, so the extent is measured from the lower end: lower
        // 2 and upper 7 give value 2 and extent 5.
        setValue(lower);
        // The model keeps value plus extent within the maximum, so an upper end past it is cut
        // back to the maximum.
        setExtent(upper - lower);
    }

    public int getLowerValue() {
        return getValue();
    }

    public int getUpperValue() {
        return getValue() + getExtent();
    }

    /**
     * Moves the lower end and keeps the upper end where it is; the lower end stops at the upper one.
     */
    public void setLowerValue(int value) {
        int upper = getUpperValue();
        int lower = Math.min(Math.max(value, getMinimum()), upper);
        // Value and extent change together, so the upper end stays put: from 2..7,
        // setLowerValue(4) gives value 4 and extent 3. setValue alone would keep the extent and
        // move the upper end to 9.
        getModel().setRangeProperties(lower, upper - lower, getMinimum(), getMaximum(), getValueIsAdjusting());
    }

    /**
     * Moves the upper end; it stops at the lower end and at the maximum.
     */
    public void setUpperValue(int value) {
        int lower = getLowerValue();
        int upper = Math.max(Math.min(value, getMaximum()), lower);
        // Only the extent changes; the lower end keeps its value.
        setExtent(upper - lower);
    }
}

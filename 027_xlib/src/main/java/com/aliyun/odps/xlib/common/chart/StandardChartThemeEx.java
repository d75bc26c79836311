/*
 * A chart theme that keeps the standard theme's other settings but draws grey gridlines, places
 * the axes flush against the plot area, and uses plain Serif fonts of 12 points, or 20 for
 * extra-large text.
 */
package com.aliyun.odps.xlib.common.chart;

import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.StandardChartTheme;
import org.jfree.ui.RectangleInsets;

/**
 *
 * 提供了JFreeChart的一些已有的扩展
 *
 */
@SuppressWarnings("serial")
public class StandardChartThemeEx extends StandardChartTheme {


    public StandardChartThemeEx(String name) {
        super(name);
        super.setRangeGridlinePaint(Color.GRAY);
        super.setDomainGridlinePaint(Color.GRAY);
        super.setAxisOffset(RectangleInsets.ZERO_INSETS);
        super.setRegularFont(new Font("Serif", Font.PLAIN, 12));
        super.setExtraLargeFont(new Font("Serif", Font.PLAIN, 20));
        super.setLargeFont(new Font("Serif", Font.PLAIN, 12));
    }
}

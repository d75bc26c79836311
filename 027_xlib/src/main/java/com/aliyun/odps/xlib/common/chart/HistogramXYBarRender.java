/*
 * Bar renderer that colours histogram bars by item rather than by series, cycling through eight
 * fixed colours decoded once in the constructor, so item 8 reuses item 0's colour.
 */
package com.aliyun.odps.xlib.common.chart;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.renderer.xy.XYBarRenderer;

public class HistogramXYBarRender extends XYBarRenderer {
    private Paint[] colors = new Paint[colorValues.length];

    public static String[] colorValues = {"#66B3DD", "#EF7D31", "#ABC93C", "#DF5170", "#297FB5", "#F5BE21", "#5ABABB", "#9D66A4"};

    @Override
    public Paint getItemPaint(int series, int item) {
        return colors[item % colors.length];
    }

    public HistogramXYBarRender() {
        for (int i = 0; i < colorValues.length; i++) {
            colors[i] = Color.decode(colorValues[i]);
        }
    }
}

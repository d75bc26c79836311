package com.aliyun.odps.xlib.common.chart;

import org.jfree.chart.JFreeChart;

/**
 * Draw a chart defined by predefined properties.
 *
 */
public interface ChartDrawable {
    /**
     * Builds a new chart on every call; callers that need the chart twice get two separate
     * instances.
     */
    public JFreeChart toChart() throws Exception;

    public String getTitle();

}

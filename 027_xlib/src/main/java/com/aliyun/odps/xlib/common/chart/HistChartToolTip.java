/*
 * Supplies histogram tooltips from a fixed table: a bar's tooltip is the first-column string of
 * the row at its item index, whatever the series.
 */
package com.aliyun.odps.xlib.common.chart;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

public class HistChartToolTip implements XYToolTipGenerator {
    private String[][] mDes = null;

    public HistChartToolTip(String[][] des) {
        if (des == null) {
            new Exception("null tooltips!");
        }
        mDes = des;
    }

    @Override
    public String generateToolTip(XYDataset dataset, int series, int item) {
        return mDes[item][0];
    }

}

/*
 * Supplies JFreeChart XY tooltips by looking up a prebuilt string for each series and item,
 * ignoring the dataset passed in.
 */
package com.aliyun.odps.xlib.common.chart;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

public class XYChartToolTip implements XYToolTipGenerator {

  String des[][];

  XYChartToolTip(String d[][]) {
    des = d;
  }

  @Override
  public String generateToolTip(XYDataset dataset, int series, int item) {

    return des[series][item];
  }
}

/*
 * Labels point j of series i with mData[i].categoryArray[j], matching createXYDataset over an
 * array, which builds series i from dataset i's rows.
 */
package com.aliyun.odps.xlib.common.chart;

import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.data.xy.XYDataset;

public class MultiScatterLabelGenerator implements XYItemLabelGenerator {
    XCategoryDataset[] mData;

    public MultiScatterLabelGenerator(XCategoryDataset[] data) {
        mData = data;
    }

    @Override
    public String generateLabel(XYDataset dataset, int series, int item) {
        return mData[series].categoryArray[item];
    }

}

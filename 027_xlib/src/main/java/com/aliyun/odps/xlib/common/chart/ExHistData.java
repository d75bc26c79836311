/*
 * Adapts an XCategoryDataset into a single-series interval dataset for histogram bars. The
 * constructor parses each category label of the form [low,high) into a pair of numeric borders. It
 * takes each bar's height from the first column of the matching data row. The getters then serve
 * those arrays to the chart by item index and ignore the series argument.
 */
package com.aliyun.odps.xlib.common.chart;

import com.aliyun.odps.xlib.statistics.Interval4Calc;

import java.io.Serializable;
import java.util.Date;

import org.jfree.data.xy.AbstractIntervalXYDataset;
import org.jfree.data.xy.IntervalXYDataset;

public class ExHistData extends AbstractIntervalXYDataset implements IntervalXYDataset, Cloneable, Serializable {
    /**
     * One low/high pair per category; values are Double, or the getTime() value of the parsed date
     * when dataType is Date.
     */
    private Number[][] borders;
    private Number[] data;
    private String key = null;

    // NOTICE! category must be a range like [0,1),[1,2)...
    public ExHistData(XCategoryDataset data) throws Exception {
        if (data == null || data.categoryArray == null || data.data == null || data.itemArray == null
                || data.categoryArray.length != data.data.length) {
            throw new Exception("data set error!");
        } else {
            borders = new Number[data.categoryArray.length][2];
            this.data = new Number[data.categoryArray.length];
            for (int i = 0; i < data.categoryArray.length; i++) {
                // Each label must contain exactly one comma, so "[0,1)" splits into "[0" and "1)",
                // which the next lines trim to "0" and "1".
                String[] dataParseTmp = data.categoryArray[i].split(",");
                if (dataParseTmp.length != 2 || !dataParseTmp[0].startsWith("[") || !dataParseTmp[1].endsWith(")")) {
                    throw new Exception("categoryArray must begin with [ and end with )");
                }
                dataParseTmp[0] = dataParseTmp[0].substring(1);
                dataParseTmp[1] = dataParseTmp[1].substring(0, dataParseTmp[1].length() - 1);
                if (data.dataType == Date.class) {
                    borders[i][0] = Interval4Calc.myformat.parse(dataParseTmp[0]).getTime();
                    borders[i][1] = Interval4Calc.myformat.parse(dataParseTmp[1]).getTime();
                } else {
                    borders[i][0] = Double.valueOf(dataParseTmp[0]);
                    borders[i][1] = Double.valueOf(dataParseTmp[1]);
                }
                // Only column 0 of each row is used, and the first item name becomes the series
                // key.
                this.data[i] = data.data[i][0];
            }
            this.key = data.itemArray[0];
        }
    }

    public int getSeriesCount() {
        return 1;
    }

    public Comparable getSeriesKey(int series) {
        return key;
    }

    public int getItemCount(int series) {
        return data.length;
    }

    public Number getX(int series, int item) {
        // The bar centre: for borders 0 and 1 this returns 0.5.
        return (borders[item][0].doubleValue() + borders[item][1].doubleValue()) / 2;
    }

    public Number getY(int series, int item) {
        return data[item];
    }

    public Number getStartX(int series, int item) {
        return borders[item][0];
    }

    public Number getEndX(int series, int item) {
        return borders[item][1];
    }

    /**
     * Start and end Y both equal Y, so each bar spans no vertical interval.
     */
    public Number getStartY(int series, int item) {
        return data[item];
    }

    public Number getEndY(int series, int item) {
        return data[item];
    }

}

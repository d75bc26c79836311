/*
 * Holds a model whose public fields LinearRegression.train fills; predict evaluates it, and
 * toChart combines an optional sample table, set beforehand through setSampleTable, with the first
 * coefficient and the intercept to plot the fit through JFChart. getTitle labels that chart.
 */
package com.aliyun.odps.xlib.regression;

import com.aliyun.odps.xlib.common.chart.ChartDrawable;
import com.aliyun.odps.xlib.common.chart.JFChart;
import com.aliyun.odps.xlib.common.table.MTable;

import org.jfree.chart.JFreeChart;

/**
 * y = intercept + sum(coefficients[i] * x[i]); with one predictor and a sample table it draws as a
 * scatter of the sample with the fitted line.
 */
public class LinearRegressionModel implements ChartDrawable {
    public String tableName;
    public String yColName;
    public String[] xColNames;
    public double[] coefficients;
    public double intercept;
    private MTable sampleTable;

    public void setSampleTable(MTable sampleTable) {
        this.sampleTable = sampleTable;
    }

    public MTable getSampleTable() {
        return sampleTable;
    }

    /**
     * Reads as many entries of x as there are coefficients, in xColNames order.
     */
    public double predict(double[] x) {
        double y = intercept;
        for (int i = 0; i < coefficients.length; i++) {
            y += coefficients[i] * x[i];
        }
        return y;
    }

    /** The sample's x and y columns (in that order) against the line; one predictor only. */
    public JFreeChart toChart() throws Exception {
        MTable xy = null;
        if (sampleTable != null) {
            int cx = -1;
            int cy = -1;
            // Column names are matched ignoring case.
            for (int i = 0; i < sampleTable.getColumnCount(); i++) {
                if (sampleTable.getColumnName(i).equalsIgnoreCase(xColNames[0])) {
                    cx = i;
                } else if (sampleTable.getColumnName(i).equalsIgnoreCase(yColName)) {
                    cy = i;
                }
            }
            // Lists every row index, so subTable keeps all rows but only the two columns.
            int[] rows = new int[sampleTable.getRowCount()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = i;
            }
            xy = sampleTable.subTable(rows, new int[] {cx, cy});
        }
        // Without a sample table the dataset argument is null.
        return JFChart.createRegressionChart(getTitle(), xy == null ? null : xy.toXCategoryDataset(false),
                yColName, xColNames[0], coefficients[0], intercept);
    }

    public String getTitle() {
        // For y on a and b with table t this gives "Linear regression y ~ a + b @t"; a null or
        // empty tableName drops the suffix.
        return "Linear regression " + yColName + " ~ " + String.join(" + ", xColNames)
                + (tableName == null || tableName.isEmpty() ? "" : " @" + tableName);
    }
}

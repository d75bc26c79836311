/*
 * Matrix cell holding one correlation coefficient; generateChart returns null and the value is
 * given as text, truncated to four decimals.
 */
package com.aliyun.odps.xlib.statistics.scatterplotmatrix;

import com.aliyun.odps.xlib.common.table.XTable;

import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartPanel;

public class ScatterPlotCorrUnit extends ScatterPlotUnit{
    double correlation;

    public ScatterPlotCorrUnit(double corrValue) {
        correlation = corrValue;
    }

    public double getCorrelation() {
        return correlation;
    }

    public void setCorrelation(double correlation) {
        this.correlation = correlation;
    }

  @Override
    public ChartPanel generateChart(ScatterPlotMatrixOutput scatterResult, DefaultTableModel dtm, XTable xtable, int i, int j)
    {
        return null;
    }
    
     @Override
    public String generateVisualValue()
    {
        // The int cast truncates toward zero: 0.123456 gives 0.1234 and -0.98765 gives -0.9876,
        // while NaN becomes 0.0.
        return ((int)(correlation*10000))/10000.0 + "";
    }
}

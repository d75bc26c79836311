package com.aliyun.odps.xlib.statistics.scatterplotmatrix;

import com.aliyun.odps.xlib.common.table.XTable;

import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartPanel;

/** A cell on the diagonal of the scatter plot matrix: it shows the column's name, no chart. */
public class ScatterPlotColumnNameUnit extends ScatterPlotUnit {
    String columnName;

    public ScatterPlotColumnNameUnit(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    @Override
    public ChartPanel generateChart(ScatterPlotMatrixOutput scatterResult, DefaultTableModel dtm, XTable xtable, int i, int j) {
        // A diagonal cell has no chart; its content is the column name from generateVisualValue.
        return null;
    }

    @Override
    public String generateVisualValue() {
        return columnName;
    }
}

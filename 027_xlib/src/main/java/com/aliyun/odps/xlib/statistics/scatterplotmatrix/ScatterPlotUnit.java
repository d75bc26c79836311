package com.aliyun.odps.xlib.statistics.scatterplotmatrix;

import com.aliyun.odps.xlib.common.table.XTable;

import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartPanel;

/**
 * ScatterPlotUnit is the abstract parent class of ScatterPlotColumnNameUnit,
 * ScatterPlotCorrUnit and ScatterPlotLinearUnit.
 * It represents the corresponding unit in the scatter plot matrix, which can be the column name (diagonal of the matrix),
 * the correlation coefficient (above the diagonal) or the scatter plot combined with a linear fit (below the diagonal).
 *
 * @see ScatterPlotColumnNameUnit
 * @see ScatterPlotCorrUnit
 * @see ScatterPlotLinearUnit
 * @see ScatterPlotMatrixOutput
 * @see ScatterPlotMatrixAnalyzer
 */
public abstract class ScatterPlotUnit {

  /**
   * i and j give this cell's row and column in the matrix; cells that draw no chart return null.
   */
  public abstract ChartPanel generateChart(ScatterPlotMatrixOutput scatterResult, DefaultTableModel dtm, XTable xtable, int i, int j);
  
  /**
   * Text shown in the cell; chart-only cells return null.
   */
  public abstract String generateVisualValue();

  //建立以ScatterPlotColumnNameUnit(对角线),ScatterPlotCorrUnit(对角线右上方),ScatterPlotLinearUnit对角线左下方)对象为单元的rowSize行rowSize列的结果对象矩阵
  public int rowSize = 10;
    
}

/*
 * Matrix cell wrapping a linear regression model. Its chart is the model's own chart wrapped in a
 * ChartPanel, and generateVisualValue returns null.
 */
package com.aliyun.odps.xlib.statistics.scatterplotmatrix;

import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.regression.LinearRegressionModel;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartPanel;

/**
 * @see     ScatterPlotMatrixOutput
 * @see     ScatterPlotUnit
 * @see     ScatterPlotMatrixAnalyzer
 */
public class ScatterPlotLinearUnit extends ScatterPlotUnit{
    LinearRegressionModel lrModel;

    public ScatterPlotLinearUnit(LinearRegressionModel lrResult) {
        lrModel = lrResult;
    }

    public LinearRegressionModel getLrModel() {
        return lrModel;
    }

    public void setLrModel(LinearRegressionModel lrResult) {
        this.lrModel = lrResult;
    }

    @Override
    public ChartPanel generateChart(ScatterPlotMatrixOutput scatterResult, DefaultTableModel dtm, XTable xtable, int i, int j)
    {
        // Only xtable is used here, to set the model's table name before charting; the other
        // arguments are ignored.
        ChartPanel linearChartPanel = null;
        
        //表名
        lrModel.tableName = xtable.tableName;

        // Any failure while building the chart is logged and null is returned, so callers must
        // handle a missing panel.
        try{
             linearChartPanel = new ChartPanel(lrModel.toChart());
        }catch(Exception e){
            Logger.getLogger(ScatterPlotMatrixAnalyzer.class.getName()).log(Level.SEVERE, null, e);
        }
        return linearChartPanel;
    }
    
    @Override
    public String generateVisualValue()
    {
        return null;
    }
}

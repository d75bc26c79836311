/*
 * Holds the square grid of cells built by ScatterPlotMatrixAnalyzer; the array is stored and
 * returned as given, without copying.
 */
package com.aliyun.odps.xlib.statistics.scatterplotmatrix;

public class ScatterPlotMatrixOutput {
    private ScatterPlotUnit[][] scatterResult;

    public ScatterPlotMatrixOutput(ScatterPlotUnit[][] spu)
    {
        this.scatterResult = spu;
    }
    public ScatterPlotUnit[][] getScatterResult() {
        return scatterResult;
    }

    public void setScatterResult(ScatterPlotUnit[][] scatterResult) {
        this.scatterResult = scatterResult;
    }
}

/*
 * Holds the tables doAnalysis produces: the eigen table always, and the scored rows only when
 * rotation was requested.
 */
package com.aliyun.odps.xlib.statistics.analysis;

import com.aliyun.odps.xlib.common.table.XTable;

/**
*
* PCA Analysis Result
*/
public class PrinCompAnalysisOutput {
    private XTable eigenValueMatrix;
    /**
     * Stays null unless doAnalysis ran with rotation enabled.
     */
    private XTable transformResultSample;

    public XTable getEigenValueMatrix() {
        return eigenValueMatrix;
    }

    public void setEigenValueMatrix(XTable eigenValueMatrix) {
        this.eigenValueMatrix = eigenValueMatrix;
    }

    public XTable getTransformResultSample() {
        return transformResultSample;
    }

    public void setTransformResultSample(XTable transformResultSample) {
        this.transformResultSample = transformResultSample;
    }

}

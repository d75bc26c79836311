package com.aliyun.odps.xlib.regression;

import com.aliyun.odps.xlib.statistics.SummaryResultTable;

import Jama.Matrix;

/** Least-squares linear regression of one column on others, from the summary of a table. */
public class LinearRegression {

    /**
     * Solves the normal equations Cov(X, X) b = Cov(X, y) of the summary's covariance matrix; the
     * intercept makes the line pass through the means. A singular Cov(X, X) throws "Matrix is
     * singular.". modelTableName names the model for display ("" for none).
     */
    public static LinearRegressionModel train(SummaryResultTable srt, String yColName, String[] xColNames,
            String modelTableName) throws Exception {
        double[][] cov = srt.getCov();
        int iy = srt.findIndex(yColName);
        int n = xColNames.length;
        int[] ix = new int[n];
        for (int i = 0; i < n; i++) {
            ix[i] = srt.findIndex(xColNames[i]);
        }
        Matrix sxx = new Matrix(n, n);
        Matrix sxy = new Matrix(n, 1);
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // The blocks are taken in xColNames order, so beta[i] belongs to xColNames[i].
                sxx.set(i, j, cov[ix[i]][ix[j]]);
            }
            sxy.set(i, 0, cov[ix[i]][iy]);
        }
        double[] beta = sxx.solve(sxy).getColumnPackedCopy();
        double intercept = srt.col(iy).mean;
        for (int i = 0; i < n; i++) {
            // intercept = mean(y) - sum(beta[i] * mean(x[i])). Example: mean y 10, beta 2, mean x
            // 3 gives 4.
            intercept -= beta[i] * srt.col(ix[i]).mean;
        }
        LinearRegressionModel m = new LinearRegressionModel();
        m.tableName = modelTableName;
        m.yColName = yColName;
        // The names are copied, so later changes to the caller's array leave the model unchanged.
        m.xColNames = xColNames.clone();
        m.coefficients = beta;
        m.intercept = intercept;
        return m;
    }
}

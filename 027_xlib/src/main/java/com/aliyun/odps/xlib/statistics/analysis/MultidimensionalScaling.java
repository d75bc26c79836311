/*
 * Classical multidimensional scaling: turns an n-by-n distance matrix into two coordinates per
 * point. It squares and double-centers the distances, takes the eigen decomposition, and scales
 * the last two eigenvectors by the square roots of their eigenvalues.
 */
package com.aliyun.odps.xlib.statistics.analysis;

import com.aliyun.odps.xlib.util.jama.JMatrix;
import com.aliyun.odps.xlib.util.jama.JMatrixFunc;

/**
 * 多维标度法
 */
public class MultidimensionalScaling {
    /**
     * 经典标度法
     *
     * @param D1 距离矩阵
     * @return 二维向量
     */
    public static JMatrix ClassicalScaling(JMatrix D1) {
        int n = D1.getRowDimension();

        double[] Dr = new double[n];
        double[] Dc = new double[n];
        double Dm = 0.0;
        for (int i = 0; i < n; i++) {
            double d = 0;
            for (int j = 0; j < n; j++) {
                double t = D1.get(i, j);
                d += t * t;
            }
            // Dc reuses the row means, which equal the column means only for a symmetric distance
            // matrix.
            Dr[i] = d / n;
            Dc[i] = d / n;
            Dm += d / (n * n);
        }

        JMatrix B = new JMatrix(n, n);
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                double t = D1.get(i, j);
                B.set(i, j, (Dr[i] + Dc[j] - t * t - Dm) / 2.0);
            }
        }

        JMatrix[] ed = JMatrixFunc.eig(B);

        // The last two eigen columns are taken as the leading dimensions, which relies on eig
        // putting the largest eigenvalues last; n must be at least 2.
        JMatrix R = ed[0].getMatrix(0, n - 1, n - 2, n - 1);
        JMatrix valEig = ed[1];
        double t0 = Math.sqrt(valEig.get(n - 2, n - 2));
        double t1 = Math.sqrt(valEig.get(n - 1, n - 1));
        for (int i = 0; i < n; i++) {
            double d = R.get(i, 0);
            R.set(i, 0, d * t0);

            d = R.get(i, 1);
            R.set(i, 1, d * t1);
        }

        return R;
    }
}

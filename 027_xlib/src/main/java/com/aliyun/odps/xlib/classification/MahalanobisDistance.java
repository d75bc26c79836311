/*
 * Computes the Mahalanobis distance of a point from one group, using the per-feature means and the
 * inverse covariance matrix taken from a SummaryResultTable at construction. calc subtracts the
 * means, then subCalc forms d' * inv * d and returns its square root.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.statistics.SummaryResultTable;
import com.aliyun.odps.xlib.util.jama.JMatrix;
import com.aliyun.odps.xlib.util.jama.JMatrixFunc;

class MahalanobisDistance {
	int nx = -1;
	double[] mu = null;
	double[][] inv = null;

	public MahalanobisDistance(SummaryResultTable srt) throws Exception {
		if (null == srt) {
			throw new Exception("srt is null!");
		}
		if (null == srt.colNames) {
			throw new Exception("srt.colNames is null!");
		}

		nx = srt.colNames.length;
		if (nx == 0) {
			throw new Exception("feature number is zero!");
		}

		double[][] cov = srt.getCov();
		if (null == cov) {
			throw new Exception("cov of srt is null!");
		}

		JMatrix mat = new JMatrix(cov);
		if (null == mat) {
			throw new Exception("mat of srt's cov is null!");
		}

		// Inverse of the covariance matrix, solved against the identity.
		inv = mat.solveLS(
				JMatrixFunc.identity(mat.getRowDimension(),
						mat.getRowDimension())).getArray();
		if (null == inv) {
			throw new Exception("inv of srt's cov is null!");
		}

		mu = new double[nx];
		for (int i = 0; i < nx; i++) {
			if (null == srt.col(i)) {
				throw new Exception("col of srt is null !");
			}
			mu[i] = srt.col(i).mean;
		}
	}

	/**
	 * x must have exactly nx entries, one per column of the summary table.
	 */
	public double calc(double[] x) {
		if (null == x || x.length != nx) {
			throw new RuntimeException("Dimention is not match!");
		}

		double[] d = new double[nx];
		for (int i = 0; i < nx; i++) {
			d[i] = x[i] - mu[i];
		}

		return subCalc(d);
	}

	/**
	 * mahalanobis distance calculation helper.
	 * 
	 * @param d
	 *            : The difference to the mean.
	 */
	private double subCalc(double[] d) {
		// Example: nx = 1, inv = [[0.25]], d = [2] gives s = 0.25 * 2 * 2 = 1, so the distance is
		// 1.
		double s = 0;
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < nx; j++) {
				s += inv[i][j] * d[i] * d[j];
			}
		}
		// A negative sum is set to zero so Math.sqrt does not return NaN.
		if (s < 0) {
			s = 0;
		}
		return Math.sqrt(s);
	}
}

/*
 * Scores one class of a Gaussian discriminant: the constructor takes a class summary and its prior
 * p and keeps the feature means, the inverse covariance and a constant rest. calc then returns
 * rest minus the quadratic form (x-mu)ᵀ·inv·(x-mu), so a higher score means x fits this class
 * better.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.statistics.SummaryResultTable;
import com.aliyun.odps.xlib.util.jama.JMatrix;
import com.aliyun.odps.xlib.util.jama.JMatrixFunc;

class BayesFunc {

	int nx = -1;

	double[] mu = null;
	double[][] inv = null;

	double rest;

	/**
	 * Rejects a null summary, zero features or p <= 0; p must be positive because its logarithm is
	 * taken.
	 */
	public BayesFunc(SummaryResultTable srt, double p) throws Exception {

		if (null == srt) {
			throw new Exception("srt is null!");
		}
		if (null == srt.colNames) {
			throw new Exception("srt.colNames is null!");
		}

		this.nx = srt.colNames.length;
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
		this.inv = mat.solveLS(
				JMatrixFunc.identity(mat.getRowDimension(),
						mat.getRowDimension())).getArray();
		if (null == inv) {
			throw new Exception("inv of srt's cov is null!");
		}
		double detLog = JMatrixFunc.detLog(mat);
		if (p <= 0) {
			throw new Exception("p <= 0!");
		}
		// Example: p = 0.5 and detLog = 0 give rest = 2·ln 0.5 ≈ -1.386.
		rest = 2 * Math.log(p) - detLog;
		mu = new double[nx];
		for (int i = 0; i < nx; i++) {
			if (null == srt.col(i)) {
				throw new Exception("col of srt is null !");
			}
			mu[i] = srt.col(i).mean;
		}
	}

	public double calc(double[] x) {
		// x must have exactly one value per feature, in summary column order.
		if (x.length != nx)
			throw new RuntimeException("Dimention is not match!");
		double[] d = new double[nx];
		for (int i = 0; i < nx; i++) {
			d[i] = x[i] - mu[i];
		}
		return subCalc(d);
	}

	/**
	 * Example: nx = 1, inv = [[2]], d = [3] gives s = 18, so the result is rest - 18.
	 */
	private double subCalc(double[] d) {
		double s = 0;
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < nx; j++) {
				s += inv[i][j] * d[i] * d[j];
			}
		}
		return rest - s;
	}
}

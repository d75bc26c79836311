/*
 * Wraps a ProbEvaluation read from an evaluation table and offers it as two views: a RocModel with
 * the ROC curve arrays, and a ConfusionMatrixModel computed at a chosen probability threshold.
 * Call load() first; until it succeeds, both getters return null rather than throwing. Load
 * failures are printed and rethrown as ModelInternalErrorException.
 */
package com.aliyun.odps.xlibclient.model;

import com.aliyun.odps.Odps;
import com.aliyun.odps.xlib.classification.evaluation.ProbEvaluation;
import com.aliyun.odps.xlib.classification.evaluation.RocCurve;
import com.aliyun.odps.xlibclient.exception.ModelBadDataSchemaException;
import com.aliyun.odps.xlibclient.exception.ModelInternalErrorException;

public class ProbEvaluationModel extends Model {
	private String evaTable;
	private ProbEvaluation eva;

	public ProbEvaluationModel(String evaTable, Odps o) {
		super(o);
		this.evaTable = evaTable;
	}

	public ProbEvaluationModel(String evaTable, String endpoint,
			String accessId, String accessKey, String project) {
		super(endpoint, accessId, accessKey, project);
		this.evaTable = evaTable;
	}

	public void load() throws ModelBadDataSchemaException,
			ModelInternalErrorException {
		this.init();
		try {
			this.eva = ProbEvaluation.load(evaTable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ModelInternalErrorException(e.getMessage());
		}
		this.loaded = true;
	}

	/**
	 * Each call builds a new RocModel whose x, y and p fields hold the curve's own array
	 * references.
	 */
	public RocModel getRocModel() {
		if (!this.loaded) {
			return null;
		}
		RocModel rocModel = this.new RocModel();
		RocCurve rocCurve = this.eva.getRocCurve();
		rocModel.x = rocCurve.x;
		rocModel.y = rocCurve.y;
		rocModel.p = rocCurve.p;
		return rocModel;
	}

	/**
	 * The threshold goes straight to calcConfusionMatrix, so each call computes a fresh matrix for
	 * that cut-off.
	 */
	public ConfusionMatrixModel getConfusionMatrixModel(double threshold)
			throws ModelInternalErrorException {
		if (!this.loaded) {
			return null;
		}

		ConfusionMatrixModel cmModel = this.new ConfusionMatrixModel();

		try {
			cmModel.cm = this.eva.getProbConfusionMatrix().calcConfusionMatrix(
					threshold);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ModelInternalErrorException(e.getMessage());
		}
		return cmModel;
	}

	public class RocModel {
		public double[] x = null;
		public double[] y = null;
		public double[] p = null;

		/**
		 * Applies the trapezoid rule over consecutive points and returns NaN when x or y is null
		 * or their lengths differ. For example, x = {0, 0.5, 1} and y = {0, 0.8, 1} give 0.5*0.8/2
		 * + 0.5*1.8/2 = 0.65. A single point gives 0, and steps where x decreases add negative
		 * area.
		 */
		public double calcAuc() {

			if (null == x || null == y || x.length != y.length) {
				return Double.NaN;
			}

			double s = 0d;
			for (int i = 1; i < x.length; i++) {
				s += (x[i] - x[i - 1]) * (y[i] + y[i - 1]) / 2d;
			}
			return s;
		}

		/**
		 * Writes the count n first, then n x values, n y values and n p values, one per line; a
		 * null x writes only "0".
		 */
		public String toString() {
			StringBuilder sbd = new StringBuilder();
			if (null == this.x) {
				sbd.append("0");
			} else {
				int n = this.x.length;
				sbd.append(n);
				sbd.append("\n");
				for (int i = 0; i < n; i++) {
					sbd.append(this.x[i]);
					sbd.append("\n");
				}
				for (int i = 0; i < n; i++) {
					sbd.append(this.y[i]);
					sbd.append("\n");
				}
				for (int i = 0; i < n; i++) {
					sbd.append(this.p[i]);
					sbd.append("\n");
				}
			}
			return sbd.toString();
		}
	}

	/**
	 * Forwards each per-class query to the library confusion matrix. cm is set only by
	 * getConfusionMatrixModel, and classIndex follows that library's numbering.
	 */
	public class ConfusionMatrixModel {
		private com.aliyun.odps.xlib.classification.evaluation.ConfusionMatrix cm;

		public double numTruePositives(int classIndex) {
			return cm.numTruePositives(classIndex);
		}

		public double truePositiveRate(int classIndex) {
			return cm.truePositiveRate(classIndex);
		}

		public double numTrueNegatives(int classIndex) {
			return cm.numTrueNegatives(classIndex);
		}

		public double trueNegativeRate(int classIndex) {
			return cm.trueNegativeRate(classIndex);
		}

		public double numFalsePositives(int classIndex) {
			return cm.numFalsePositives(classIndex);
		}

		public double falsePositiveRate(int classIndex) {
			return cm.falsePositiveRate(classIndex);
		}

		public double numFalseNegatives(int classIndex) {
			return cm.numFalseNegatives(classIndex);
		}

		public double falseNegativeRate(int classIndex) {
			return cm.falseNegativeRate(classIndex);
		}
	}

}

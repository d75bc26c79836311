package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.statistics.GISS;
import com.aliyun.odps.xlib.statistics.Summary;
import com.aliyun.odps.xlib.statistics.SummaryResultTable;
import com.aliyun.odps.xlib.util.XLibConstant;

/**
 * Classifies a point by the smallest Mahalanobis distance to each label's group mean, using that
 * group's own inverse covariance matrix. Models built by train carry the groups; a model built
 * from a table name only carries its name until toString or toJson loads the config.
 */
public class MDistanceDiscriminantModel implements
		ClassificationModelInterface {
	/**
	 * The DISTANCE discriminant model table name.
	 */
	private String modelTableName = null;
	/**
	 * The features's names.
	 */
	String[] featureColNames = null;
	/**
	 * The label's values.
	 */
	Object[] labelValues = null;
	/**
	 * The distance objects.
	 */
	MahalanobisDistance[] mahadist = null;
	/**
	 * The DISTANCE discriminant model config.
	 */
	private DiscriminantAnalysisModelConfig modelConf = null;

	/**
	 * Used only by the static train methods, which fill featureColNames, labelValues and mahadist
	 * directly.
	 */
	private MDistanceDiscriminantModel() {
	}

	/**
	 * Constructor with the model table name.
	 * 
	 * @param modelTableName
	 *            : The DISTANCE discriminant model table name.
	 */
	public MDistanceDiscriminantModel(String modelTableName) {
		this.modelTableName = modelTableName;
	}

	/**
	 * Getting the DISTANCE discriminant model table name.
	 * 
	 * @return The DISTANCE discriminant model table name.
	 */
	public String getModelTableName() {
		return modelTableName;
	}

	/**
	 * Setting the DISTANCE discriminant model table name.
	 * 
	 * @param modelTableName
	 *            : The DISTANCE discriminant model table name.
	 */
	public void setModelTableName(String modelTableName) {
		this.modelTableName = modelTableName;
	}

	/**
	 * Mahalanobis distance discriminant will be used. <br>
	 * First we get the giss of each group, then we calculation each group's cov
	 * mat and the inverse mat, finally we set it's mean.<br>
	 * See also {@link #train(SummaryResultTable[], Object[])}.
	 * 
	 * @param xt
	 *            : The input training data table<br>
	 * 
	 * @param featureColNames
	 *            : The features names<br>
	 * 
	 * @param exprsLabel
	 *            : The label expressions, one per group
	 * 
	 * @param labelValues
	 *            : The label's values. It must have the same order and amount as
	 *            exprsLabel.
	 */
	public static MDistanceDiscriminantModel train(XTable xt,
			String[] featureColNames, String[] exprsLabel, Object[] labelValues)
			throws Exception {
		if (null == xt || null == featureColNames || featureColNames.length == 0
				|| null == exprsLabel || null == labelValues
				|| exprsLabel.length != labelValues.length) {
			throw new RuntimeException("Wrong parameters!");
		}

		GISS giss;

		// One summary per label expression over the same feature columns. The table is named by
		// xt.tableName, so only the name of xt is used here.
		giss = Summary.calcByClasses(xt.tableName, null, featureColNames,
				exprsLabel, "1", null);

		int k = exprsLabel.length;
		SummaryResultTable[] srts = new SummaryResultTable[k];
		for (int i = 0; i < k; i++) {
			// srts[i] follows exprsLabel[i], which keeps the pairing with labelValues[i] that the
			// second train relies on.
			srts[i] = giss.getSRT(exprsLabel[i]);
		}

		return train(srts, labelValues);
	}

	/**
	 * Builds the model from one summary result table per label.
	 * 
	 * @param srts
	 *            : The summary result tables, one per label.
	 * @param labelValues
	 *            : The label's values, in the same order as srts.
	 */
	public static MDistanceDiscriminantModel train(SummaryResultTable[] srts,
			Object[] labelValues) throws Exception {
		if (null == srts || null == labelValues || srts.length <= 0
				|| srts.length != labelValues.length) {
			throw new RuntimeException("Wrong parameters!");
		}

		MDistanceDiscriminantModel dist = new MDistanceDiscriminantModel();
		if (null == dist) {
			throw new RuntimeException("dist is null!");
		}

		int k = srts.length;
		if (k == 0) {
			throw new RuntimeException(
					"number of label's distinct value is zero!");
		}
		dist.mahadist = new MahalanobisDistance[k];
		if (null == dist.mahadist) {
			throw new RuntimeException("dist.mahadist is null!");
		}
		for (int i = 0; i < k; i++) {
			// Each group gets its own covariance inverse and mean, so groups may differ in spread
			// as well as location. Any failure here, such as an empty column list, is thrown out
			// of train.
			dist.mahadist[i] = new MahalanobisDistance(srts[i]);
		}
		// Feature names come from the first group only; every group is assumed to cover the same
		// columns in the same order.
		dist.featureColNames = srts[0].colNames;
		if (null == dist.featureColNames) {
			throw new RuntimeException("dist.featureColNames is null!");
		}
		dist.labelValues = new Object[labelValues.length];
		if (null == dist.labelValues) {
			throw new RuntimeException("dist.labelValues is null!");
		}
		// The labels are copied, so later changes to the caller's array do not alter the model.
		System.arraycopy(labelValues, 0, dist.labelValues, 0,
				labelValues.length);

		return dist;
	}

	/**
	 * Mahalanobis distance discriminant will be used.<br>
	 * Returns the label whose group is nearest to x.<br>
	 * 
	 * @param x
	 *            : Data must be continuous covariates.
	 */
	public Object predict(double[] x) {
		// idx stays -1 if no distance is below +infinity, for example when every distance is NaN;
		// labelValues[-1] then throws ArrayIndexOutOfBoundsException.
		int idx = -1;
		double dmin = Double.POSITIVE_INFINITY;
		for (int j = 0; j < mahadist.length; j++) {
			// Throws if x is null or its length differs from the feature count.
			double d = mahadist[j].calc(x);
			// The test is strict, so on a tie the lower index, meaning the earlier label, wins.
			// For distances 2.0, 1.5 and 1.5, the label at index 1 is returned.
			if (d < dmin) {
				dmin = d;
				idx = j;
			}
		}
		return labelValues[idx];
	}

	/**
	 * Read the DISTANCE discriminant model conf from the model table.
	 * 
	 * @return : Return true If loading success, else return false.
	 * @noexception.
	 */
	private boolean loadModelConf() {
		boolean isOk = false;

		if (null == modelConf) {
			try {
				// Only a table whose model name is exactly "distance" is accepted; a null name is
				// rejected too.
				if (null == DiscriminantAnalysis.getModelName(modelTableName)
						|| !DiscriminantAnalysis.getModelName(modelTableName)
								.equals("distance")) {
					throw new Exception(modelTableName
							+ " is not MDistance Model!");
				}

				modelConf = DiscriminantAnalysisModelConfig
						.readByGson(modelTableName);
				isOk = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			isOk = true;
		}

		return isOk;
	}

	@Override
	public String toString() {
		StringBuilder sbd = new StringBuilder();

		// If the model was not trained in this object and the config cannot be loaded, toString
		// returns an empty string.
		if ((null == labelValues || null == featureColNames || null == mahadist)
				&& !loadModelConf()) {
			return sbd.toString();
		}
		sbd.append("Mahalanobis Distance Model\n");
		sbd.append("----------------------------------------\n");
		// Model table name.
		String tableNameInfo = "Model Table Name: " + this.modelTableName
				+ "\n";
		sbd.append(tableNameInfo);
		// Train table type.
		sbd.append("Train Table Type: table\n");

		// Trained fields take priority. The config summary is shown only when the model came from
		// a table name and was never trained in this object.
		if (null != labelValues && null != featureColNames
				&& null != mahadist) {
			// Model class number and feature number.
			String classInfo = "Label Number: " + labelValues.length + "\n";
			String featureInfo = "Feature Number: " + featureColNames.length
					+ "\n";
			sbd.append(classInfo);
			sbd.append(featureInfo);

			// All class name.
			sbd.append("Label Name: ");
			for (int i = 0; i < labelValues.length; i++) {
				if (i != 0) {
					sbd.append(",");
				}
				sbd.append(labelValues[i]);
			}
			sbd.append("\n");
			// All feature name.
			sbd.append("Feature Name: ");
			for (int i = 0; i < featureColNames.length; i++) {
				if (i != 0) {
					sbd.append(",");
				}
				sbd.append(featureColNames[i]);
			}
			sbd.append("\n");

			// Each label Mu info
			sbd.append("----------------------------------------\n");
			sbd.append("Label Name\tFeature Name\tMean\n");
			for (int i = 0; i < labelValues.length; i++) {
				if (null != mahadist[i] && null != mahadist[i].mu) {
					for (int j = 0; j < featureColNames.length; j++) {
						sbd.append(labelValues[i]);
						sbd.append("\t");
						sbd.append(featureColNames[j]);
						sbd.append("\t");
						sbd.append(mahadist[i].mu[j]);
						sbd.append("\n");
					}
				}
			}

			// Each label Inv Cov info.
			sbd.append("----------------------------------------\n");
			sbd.append("Label Name\tFeature Name");
			for (int i = 0; i < featureColNames.length; i++) {
				sbd.append("\t");
				sbd.append(concat("Inv_", featureColNames[i]));
			}
			sbd.append("\n");
			for (int i = 0; i < labelValues.length; i++) {
				if (null != mahadist[i] && null != mahadist[i].inv) {
					for (int j = 0; j < featureColNames.length; j++) {
						sbd.append(labelValues[i]);
						sbd.append("\t");
						sbd.append(featureColNames[j]);
						for (int k = 0; k < featureColNames.length; k++) {
							sbd.append("\t");
							sbd.append(mahadist[i].inv[j][k]);
						}
						sbd.append("\n");
					}
				}
			}
		} else if (null != modelConf) {
			String versionInfo = "Model Version: " + modelConf.version + "\n";
			sbd.append(versionInfo);
			// Feature number.
			String featureInfo = "Feature Number: " + modelConf.featuresSize
					+ "\n";
			sbd.append(featureInfo);
			// All feature name.
			if (null != modelConf.featuresList) {
				sbd.append("Feature Name: ");
				// This loops to featuresSize, not to the array length, so featuresList must hold
				// at least featuresSize entries.
				for (int i = 0; i < modelConf.featuresSize; i++) {
					if (i != 0) {
						sbd.append(",");
					}
					sbd.append(modelConf.featuresList[i]);
				}
				sbd.append("\n");
			}
		}

		return sbd.toString();
	}

	public String toJson() {
		if ((null == labelValues || null == featureColNames || null == mahadist)
				&& !loadModelConf()) {
			return "";
		}

		// The whole object is serialized through the shared Gson instance, including the cached
		// modelConf and the per-group means and inverse matrices.
		return XLibConstant.GSON.toJson(this);
	}

	/**
	 * Same as toString.
	 * 
	 * @see MDistanceDiscriminantModel#toString()
	 */
	public String __repr__() {
		return toString();
	}

	private static String concat(String prefix, Object suffix) {
		return prefix + suffix.toString();
	}
}

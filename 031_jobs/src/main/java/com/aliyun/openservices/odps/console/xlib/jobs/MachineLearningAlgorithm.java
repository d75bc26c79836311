/*
 * Builds MatrixTask objects that run logistic regression training or prediction by packing table
 * names and tuning options into string properties. Each overload family funnels into one full
 * builder. The training overloads fill omitted arguments with 0 or null and end in the
 * sixteen-argument method. The prediction overloads end in the seven-argument one. Both full
 * builders always add the features, model and labels properties; every other property is added
 * only when its value passes a null, emptiness or range check. Unsupported selection or
 * regularization names throw RuntimeException before any task is returned.
 */
package com.aliyun.openservices.odps.console.xlib.jobs;

import com.aliyun.odps.Task;
import com.aliyun.odps.Task.Properties;
import com.aliyun.odps.Task.Property;
import com.aliyun.odps.task.MatrixTask;

public class MachineLearningAlgorithm {
	public static Task LogisticRegressionTrainTask(String featuretablename,
			String modeltablename, String labeltablename) {
		// Passes 0 for both selectedCol and maxItor, with different results. selectedcol=0 is
		// still sent, because the full builder accepts any non-negative column. The 0 for maxItor
		// is dropped, because the iteration limit must lie between 1 and 10000.
		return LogisticRegressionTrainTask(featuretablename, modeltablename,
				labeltablename, 0, null, null, null, null, 0, null, null);
	}

	public static Task LogisticRegressionTrainTask(String featuretablename,
			String modeltablename, String labeltablename,
			String modelInfoTableName) {
		return LogisticRegressionTrainTask(featuretablename, modeltablename,
				labeltablename, 0, null, null, modelInfoTableName, null, 0,
				null, null);
	}

	public static Task LogisticRegressionTrainTask(String featuretablename,
			String modeltablename, String labeltablename, String selection,
			String selectionInfoTableName) {
		// The selection method only takes effect when selectionInfoTableName is also non-empty;
		// otherwise the full builder ignores it.
		return LogisticRegressionTrainTask(featuretablename, modeltablename,
				labeltablename, 0, selection, selectionInfoTableName, null,
				null, 0, null, null);
	}

	public static Task LogisticRegressionTrainTask(String featuretablename,
            String modeltablename, String labeltablename,
            Integer selectedCol, String selection,
            String selectionInfoTableName, String modelInfoTableName) {
	    return LogisticRegressionTrainTask(featuretablename,
	            modeltablename, labeltablename,
	            selectedCol, selection,
	            selectionInfoTableName, modelInfoTableName, null, 0, null, null);
	}

	public static Task LogisticRegressionTrainTask(String featuretablename,
            String modeltablename, String labeltablename,
            Integer selectedCol, String selection,
            String selectionInfoTableName, String modelInfoTableName,
            String selectedfeatures, Integer maxItor) {
        return LogisticRegressionTrainTask(featuretablename,
            modeltablename, labeltablename,
            selectedCol, selection,
            selectionInfoTableName, modelInfoTableName, 
            selectedfeatures, maxItor, null, null);
    }

	public static Task LogisticRegressionTrainTask(String featuretablename,
            String modeltablename, String labeltablename,
            Integer selectedCol, String selection,
            String selectionInfoTableName, String modelInfoTableName,
            String selectedfeatures, Integer maxItor, 
            String featurespartitionlist, String labelspartitionlist) {
        // Appends nulls for the stepwise and regularization arguments, so slentry, slstay,
        // include, regularizedtype and regularizedlevel are never emitted through this path.
        return LogisticRegressionTrainTask(featuretablename,
            modeltablename, labeltablename,
            selectedCol, selection,
            selectionInfoTableName, modelInfoTableName, 
            selectedfeatures, maxItor, featurespartitionlist, labelspartitionlist, null, null, null, null, null);
    }

	/**
	 * The optional arguments are independent, except for two groups. slEntry, slStay and
	 * includeFeatureNum only count inside an accepted selection. regularizedType and
	 * regularizedLevel only count together.
	 */
	public static Task LogisticRegressionTrainTask(String featuretablename,
			String modeltablename, String labeltablename, Integer selectedCol,
			String selection, String selectionInfoTableName,
			String modelInfoTableName, String selectedfeatures,
			Integer maxItor, String featurespartitionlist, String labelspartitionlist,
			Double slEntry, Double slStay, Integer includeFeatureNum, String regularizedType, Double regularizedLevel) {
		// The task name is fixed, and the method string chooses the training algorithm run by the
		// matrix task.
		MatrixTask matrixtask = new MatrixTask("matrixtask");
		matrixtask.setMethod("logistic_train");

		Properties xpro = new Properties();
		xpro.addProperty(new Property("features", featuretablename));
		xpro.addProperty(new Property("model", modeltablename));
		xpro.addProperty(new Property("labels", labeltablename));
		if (null != selectedfeatures && selectedfeatures.length() > 0) {
			xpro.addProperty(new Property("selectedfeatures", selectedfeatures));
		}
		// Zero is a valid column index here, unlike maxItor; a negative value such as -1 leaves
		// selectedcol out.
		if (null != selectedCol && 0 <= selectedCol) {
			xpro.addProperty(new Property("selectedcol", selectedCol
					.toString()));
		}
		if (null != featurespartitionlist && featurespartitionlist.length() > 0) {
			xpro.addProperty(new Property("featurespartitionlist", featurespartitionlist));
		}
		if (null != labelspartitionlist && labelspartitionlist.length() > 0) {
			xpro.addProperty(new Property("labelspartitionlist", labelspartitionlist));
		}
		// Values outside 1..10000 are left out without error; for example, 20000 produces no
		// maxlbfgsiter property.
		if (null != maxItor && 0 < maxItor && 10000 >= maxItor) {
			xpro.addProperty(new Property("maxlbfgsiter", maxItor
					.toString()));
		}
		if (null != selection && selection.length() > 0) {
			// Selection needs both a method name and an information table. With an empty table
			// name, the selection arguments, including slEntry, slStay and includeFeatureNum, are
			// skipped without error.
			if (null != selectionInfoTableName && selectionInfoTableName.length() > 0) {
				// Matching is case-insensitive, so "Forward" is accepted, but the property keeps
				// the caller's original casing.
				if (selection.toLowerCase().equals("forward") || selection.toLowerCase().equals("stepwise")) {// FORWARD or STEPWISE
				} else {
					throw new RuntimeException("Not support this selection method!");
				}
				xpro.addProperty(new Property("selection", selection));
				xpro.addProperty(new Property("information", selectionInfoTableName));
				
				// The thresholds and the include count are each sent only when strictly positive;
				// for example, slEntry 0.0 is omitted.
				if (null != slEntry && slEntry > 0.0d) {
                    xpro.addProperty(new Property("slentry", slEntry.toString()));
                }
                
                if (null != slStay && slStay > 0.0d) {
                    xpro.addProperty(new Property("slstay", slStay.toString()));
                }
                
                if (null != includeFeatureNum && includeFeatureNum > 0) {
                    xpro.addProperty(new Property("include", includeFeatureNum.toString()));
                }
			}
		}
		// The type is validated whenever it is non-empty, even with no level, so "l3" throws
		// whatever regularizedLevel is.
		if (null != regularizedType && regularizedType.length() > 0) {
            if (regularizedType.toLowerCase().equals("l1") || regularizedType.toLowerCase().equals("l2")) {
            } else {
                throw new RuntimeException("Not support this regularized type!");
            }
            
            // Type and level are written together only for a positive level; for example, type l1
            // with level 0.0 emits neither property.
            if (null != regularizedLevel && regularizedLevel > 0.0d) {
                xpro.addProperty(new Property("regularizedtype", regularizedType));
                xpro.addProperty(new Property("regularizedlevel", regularizedLevel.toString()));
            }
		}
		if (null != modelInfoTableName && modelInfoTableName.length() > 0) {
			xpro.addProperty(new Property("readablemodel", modelInfoTableName));
		}

		// Properties are attached only after every check has passed, so a thrown exception means
		// no task is produced.
		matrixtask.setXLibProperties(xpro);

		return matrixtask;
	}


	public static Task LogisticRegressionPredictTask(String featuretablename,
			String modeltablename, String labeltablename) {
		// Routes through the six-argument overload, which in turn adds a null score table.
		return LogisticRegressionPredictTask(featuretablename, modeltablename,
				labeltablename, null, null, null);
	}

	public static Task LogisticRegressionPredictTask(String featuretablename,
			String modeltablename, String labeltablename, String prTablename) {
		return LogisticRegressionPredictTask(featuretablename, modeltablename,
				labeltablename, prTablename, null, null, null);
	}
	
	public static Task LogisticRegressionPredictTask(String featuretablename,
            String modeltablename, String labeltablename, String prTablename, String selectedfeatures) {
        return LogisticRegressionPredictTask(featuretablename, modeltablename,
            labeltablename, prTablename, selectedfeatures, null, null);
    }
	
	public static Task LogisticRegressionPredictTask(String featuretablename,
            String modeltablename, String labeltablename, String prTablename, String selectedfeatures, String featurespartitionlist) {
        return LogisticRegressionPredictTask(featuretablename, modeltablename,
            labeltablename, prTablename, selectedfeatures, featurespartitionlist, null);
    }
	
	/**
	 * Prediction reuses the features, model and labels keys from training. The probability and
	 * score output tables are added only when named.
	 */
	public static Task LogisticRegressionPredictTask(String featuretablename,
            String modeltablename, String labeltablename, String prTablename, String selectedfeatures, String featurespartitionlist,
            String scoreTableName) {
        MatrixTask matrixtask = new MatrixTask("matrixtask");
        matrixtask.setMethod("logistic_predict");

        Properties xpro = new Properties();
        xpro.addProperty(new Property("features", featuretablename));
        xpro.addProperty(new Property("model", modeltablename));
        xpro.addProperty(new Property("labels", labeltablename));
        if (null != selectedfeatures && selectedfeatures.length() > 0) {
            xpro.addProperty(new Property("selectedfeatures", selectedfeatures));
        }
        if (null != featurespartitionlist && featurespartitionlist.length() > 0) {
            xpro.addProperty(new Property("featurespartitionlist", featurespartitionlist));
        }
        if (null != prTablename && prTablename.length() > 0) {
            xpro.addProperty(new Property("probability", prTablename));
        }
        if (null != scoreTableName && scoreTableName.length() > 0) {
            xpro.addProperty(new Property("score", scoreTableName));
        }

        matrixtask.setXLibProperties(xpro);

        return matrixtask;
    }
}

/*
 * Builds matrix-task descriptions for logistic regression training and prediction, but does not
 * run them. Each short overload fills the missing arguments with null or 0 and passes them down a
 * chain to one full builder per operation. All checks and defaults therefore live in the
 * 16-argument train builder and the 7-argument predict builder. Those builders create a MatrixTask
 * and set its method name. They then fill an XLibProperties with the mandatory table names, add
 * only the optional settings that pass their checks, and attach the properties. The caller gets
 * back an unsubmitted Task and must run it.
 */
package com.aliyun.openservices.odps.jobs.xlib;

import com.aliyun.openservices.odps.jobs.Property;
import com.aliyun.openservices.odps.jobs.Task;
import com.aliyun.openservices.odps.jobs.xlib.internal.MatrixTask;
import com.aliyun.openservices.odps.jobs.xlib.internal.XLibProperties;

public class MachineLearningAlgorithm {

	// 逻辑回归训练
	// 输入参数说明：
	// Table FeatureTable :样本特征表。
	// Table ModelTable :输出模型表。
	// Table LabelTable :标签表。
	// Integer SelectedColIndex :标签表中选取的列的序号，为 null 或小于 0 时不设置。
	// Table ReadableModel :输出可读模型表。
	// String SelectionMethod :变量选择方法：forward/stepwise，其他取值会抛出异常。
	// Table SelectionInforTable :变量选择的信息表，与 SelectionMethod 同时给出时才启用变量选择。
	// String RegularizedType :正则化类型：l1 或者 l2，其他取值会抛出异常。
	// Double RegularizedLevel :正则化系数。只有 RegularizedType 和大于 0 的 RegularizedLevel 同时给出才启用正则化。
	// Double SLEntry :变量选择中进入的显著性水平，大于 0 时才设置。
	// Double SLStay :变量选择中保留的显著性水平，大于 0 时才设置。
	// Integer IncludeFeatureNum :变量选择中包含的特征个数，大于 0 时才设置。
	// Integer MaxIter :最大迭代次数，取值在 1 到 10000 之间时才设置。
	// String AliasName :指定特征名称。
	@SuppressWarnings("deprecation")
	public static Task LogisticRegressionTrainTask(String FeatureTable, String ModelTable,
			String LabelTable) {
		// The 0 passed as SelectedColIndex does not mean "no column": it passes the 0 <= check, so
		// this overload and every overload passing 0 send selectedcol=0. The 0 passed as MaxIter
		// is dropped by the 1..10000 range check instead.
		return LogisticRegressionTrainTask(FeatureTable, ModelTable, LabelTable, 0, null,
		                null, null, null, 0, null, null);
	}

	@SuppressWarnings("deprecation")
	public static Task LogisticRegressionTrainTask(String FeatureTable, String ModelTable,
            String LabelTable, String ReadableModel) {
		return LogisticRegressionTrainTask(FeatureTable, ModelTable, LabelTable, 0, null,
				null, ReadableModel, null, 0, null, null);
	}

	@SuppressWarnings("deprecation")
	public static Task LogisticRegressionTrainTask(String FeatureTable, String ModelTable,
            String LabelTable,
            String SelectionMethod,
            String SelectionInforTable) {
		// Selection is only switched on when both SelectionMethod and SelectionInforTable are
		// non-empty; an unsupported method name then throws from the full builder.
		return LogisticRegressionTrainTask(FeatureTable, ModelTable, LabelTable, 0, 
						SelectionMethod, SelectionInforTable, null, null, 0, null, null);
	}

	@SuppressWarnings("deprecation")
	public static Task LogisticRegressionTrainTask(String FeatureTable, String ModelTable,
            String LabelTable,
            Integer SelectedColIndex, String SelectionMethod,
			String SelectionInforTable,
            String ReadableModel) {
		return LogisticRegressionTrainTask(FeatureTable, ModelTable, LabelTable, SelectedColIndex, 
							SelectionMethod, SelectionInforTable, ReadableModel, null, 0, null, null);
	}

	@SuppressWarnings("deprecation")
	public static Task LogisticRegressionTrainTask(String FeatureTable, String ModelTable,
            String LabelTable, Integer SelectedColIndex, 
            String SelectionMethod,
			String SelectionInforTable,
            String ReadableModel,
            String AliasName,
            Integer MaxIter) {
		return LogisticRegressionTrainTask(FeatureTable, ModelTable, LabelTable, SelectedColIndex, 
							SelectionMethod, SelectionInforTable, ReadableModel, AliasName, MaxIter, null, null);
	}

	@SuppressWarnings("deprecation")
	public static Task LogisticRegressionTrainTask(String FeatureTable, String ModelTable,
            String LabelTable, Integer SelectedColIndex, 
            String SelectionMethod,
			String SelectionInforTable,
            String ReadableModel,
            String AliasName,
            Integer MaxIter,
            String FeatureTablePartitionListStr,
            String LabelTablePartitionListStr) {
		// The five trailing nulls leave SLEntry, SLStay, IncludeFeatureNum and regularization
		// unset, so no overload shorter than the full one can regularize or tune selection
		// thresholds.
		return LogisticRegressionTrainTask(FeatureTable, ModelTable, LabelTable, SelectedColIndex, 
							SelectionMethod, SelectionInforTable, ReadableModel, AliasName, MaxIter, 
							FeatureTablePartitionListStr, LabelTablePartitionListStr, null, null, null, null, null);
	}

	/*
	 * Selection methods (forward/stepwise) use the following parameters: 
	 * 	SLEntry <Double>
	 * 	SLStay <Double>
	 * 	IncludeFeatureNum <Integer>
	 * Regularization methods: l1, l2.
	 * 	RegularizedType <String>
	 * 	RegularizedLevel <Double>
	 */

	@SuppressWarnings("deprecation")
	public static Task LogisticRegressionTrainTask(String FeatureTable, String ModelTable,
                                                   String LabelTable, Integer SelectedColIndex,
                                                   String SelectionMethod,
                                                   String SelectionInforTable,
                                                   String ReadableModel,
                                                   String AliasName,
                                                   Integer MaxIter,
                                                   String FeatureTablePartitionListStr,
                                                   String LabelTablePartitionListStr,
                                                   Double SLEntry,
                                                   Double SLStay,
                                                   Integer IncludeFeatureNum,
                                                   String RegularizedType,
                                                   Double RegularizedLevel) {

 		// Both builders here use the task name "matrixtask"; the method string is what tells
 		// training from prediction.
 		MatrixTask t = new MatrixTask("matrixtask");
 		t.setMethod("logistic_train");

		XLibProperties prop = new XLibProperties();
		// The features, model and labels entries are added unconditionally, even when the argument
		// is null or empty.
		prop.addProperty(new Property("features", FeatureTable));
		prop.addProperty(new Property("model", ModelTable));
		prop.addProperty(new Property("labels", LabelTable));

		if ((AliasName != null) && (AliasName.length() > 0)) {
			prop.addProperty(new Property("selectedfeatures", AliasName));
		}

		// Example: null or -1 adds nothing, while 0 adds selectedcol="0" and 3 adds
		// selectedcol="3".
		if ((null != SelectedColIndex) && (0 <= SelectedColIndex)) {
			prop.addProperty(new Property("selectedcol", SelectedColIndex
					.toString()));
		}

		if ((FeatureTablePartitionListStr != null) && (FeatureTablePartitionListStr.length() > 0)) {
			prop.addProperty(new Property("featurespartitionlist", FeatureTablePartitionListStr));
		}

		if ((LabelTablePartitionListStr != null) && (LabelTablePartitionListStr.length() > 0)) {
			prop.addProperty(new Property("labelspartitionlist", LabelTablePartitionListStr));
		}

		// Example: 500 becomes maxlbfgsiter="500", while 0, 10001 or null add nothing and leave
		// the iteration limit to the task's own default.
		if ((null != MaxIter) && (0 < MaxIter) && (10000 >= MaxIter)) {
			prop.addProperty(new Property("maxlbfgsiter", MaxIter.toString()));
		}


		// If either the method or the information table is missing or empty, this whole block is
		// skipped. No selection entries are sent, including SLEntry, SLStay and include, and an
		// unsupported method name is not rejected.
		if ((SelectionMethod != null) && (SelectionMethod.length() > 0) &&
            (SelectionInforTable != null) && (SelectionInforTable.length() > 0)) {
			// The comparison ignores case, but the value is stored as passed, so "Stepwise" is
			// accepted and sent as "Stepwise".
			if ((SelectionMethod.toLowerCase().equals("forward")) ||
                (SelectionMethod.toLowerCase().equals("stepwise"))) {
				prop.addProperty(new Property("selection", SelectionMethod));
				prop.addProperty(new Property("information", SelectionInforTable));
				// Example: SLEntry 0.05 becomes slentry="0.05"; 0, negative values or null are
				// dropped without error. The same rule applies to SLStay and IncludeFeatureNum
				// below.
				if ((null != SLEntry) && (0 < SLEntry)) {
					prop.addProperty(new Property("slentry", SLEntry.toString()));
				}

				if ((null != SLStay) && (0 < SLStay)) {
					prop.addProperty(new Property("slstay", SLStay.toString()));
				}

				if ((null != IncludeFeatureNum) && (0 < IncludeFeatureNum)) {
					prop.addProperty(new Property("include", IncludeFeatureNum.toString()));
				}
			} else {
				// This throw comes before regularization and the readable model are handled, so
				// the call returns no task at all.
				throw new RuntimeException("Not support this selection method!");
			}
		}

		// Example: "L2" with level 0.1 adds regularizedtype="L2" and regularizedlevel="0.1". "l1"
		// with a null or 0 level silently adds neither. "l3" throws whatever the level is.
		if ((RegularizedType != null) && (RegularizedType.length() > 0)) {
			if ((RegularizedType.toLowerCase().equals("l1")) || (RegularizedType.toLowerCase().equals("l2"))) {
				if ((null != RegularizedLevel) && (0 < RegularizedLevel)) {
					prop.addProperty(new Property("regularizedtype", RegularizedType));
					prop.addProperty(new Property("regularizedlevel", RegularizedLevel.toString()));
				}
			} else {
				throw new RuntimeException(
                        "Not support this regularized type!");
			}
		}

		if ((ReadableModel != null) && (ReadableModel.length() > 0)) {
			prop.addProperty(new Property("readablemodel", ReadableModel));
		}

		// Properties are attached only after every check has passed, so a thrown exception never
		// hands back a half-filled task.
		t.setProperties(prop);
		return t;
	}

	@SuppressWarnings("deprecation")
	public static Task LogisticRegressionPredictTask(String FeatureTable, String ModelTable,
            String LabelTable) {
		// The probability table, feature name, partition list and score table are all left unset;
		// the predict builder has no label partition option.
		return LogisticRegressionPredictTask(FeatureTable, ModelTable, LabelTable, null, null, null);
	}

	@SuppressWarnings("deprecation")
	public static Task LogisticRegressionPredictTask(String FeatureTable, String ModelTable,
            String LabelTable, String ProbTable) {
		// This overload goes straight to the 7-argument builder rather than through the 5- and
		// 6-argument overloads; the result is the same.
		return LogisticRegressionPredictTask(FeatureTable, ModelTable, LabelTable, ProbTable, null, null, null);
	}

	@SuppressWarnings("deprecation")
	public static Task LogisticRegressionPredictTask(String FeatureTable, String ModelTable,
            String LabelTable, String ProbTable, String AliasName) {
		return LogisticRegressionPredictTask(FeatureTable, ModelTable, LabelTable, ProbTable, AliasName, null, null);
	}

	@SuppressWarnings("deprecation")
	public static Task LogisticRegressionPredictTask(String FeatureTable, String ModelTable,
            String LabelTable, String ProbTable, String AliasName, String FeatureTablePartitionListStr) {
		return LogisticRegressionPredictTask(FeatureTable, ModelTable, LabelTable, ProbTable, AliasName,
                                             FeatureTablePartitionListStr, null);
	}
	
	@SuppressWarnings("deprecation")
	public static Task LogisticRegressionPredictTask(String FeatureTable, String ModelTable,
			String LabelTable, String ProbTable, String AliasName, String FeatureTablePartitionListStr, String ScoreTable) {

		// Unlike training, prediction checks no option values and never throws; each optional
		// value is simply skipped when null or empty.
		MatrixTask t = new MatrixTask("matrixtask");
 		t.setMethod("logistic_predict");

		XLibProperties prop = new XLibProperties();
		// features, model and labels are sent unconditionally, as in training.
		prop.addProperty(new Property("features", FeatureTable));
		prop.addProperty(new Property("model", ModelTable));
		prop.addProperty(new Property("labels", LabelTable));

		if ((AliasName != null) && (AliasName.length() > 0)) {
			prop.addProperty(new Property("selectedfeatures", AliasName));
		}

		if ((FeatureTablePartitionListStr != null) && (FeatureTablePartitionListStr.length() > 0)) {
			prop.addProperty(new Property("featurespartitionlist", FeatureTablePartitionListStr));
		}

		// The probability entry is only added for a non-empty table name, the same rule as the
		// score table below.
		if ((ProbTable != null) && (ProbTable.length() > 0)) {
			prop.addProperty(new Property("probability", ProbTable));
		}

		// optional model score output table
		if ((ScoreTable != null) && (ScoreTable.length() > 0)) {
			prop.addProperty(new Property("score", ScoreTable));
		}

		t.setProperties(prop);
		return t;
	}

}

/*
 * Evaluates classifier output stored in ODPS tables. calcConfusionMatrix joins reference labels,
 * predicted labels and an optional weight into one table and builds a ConfusionMatrix from it.
 * calcProbEvaluation joins reference labels with predicted probabilities into a temporary table.
 * It bins the probabilities separately for true and false reference rows, using counts or weight
 * sums. It then walks the bins from the highest probability down, building lift, ROC,
 * recall-precision and binary confusion-matrix points. Both public evaluators can record their
 * output table in the model table's meta para map through addModelParaMeta, which reads, edits and
 * rewrites the whole meta JSON.
 */
package com.aliyun.odps.xlib.classification.evaluation;

import com.aliyun.odps.xlib.common.TypeConvert;
import com.aliyun.odps.xlib.common.io.OdpsTableWriter;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.dataproc.DataTools;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.statistics.DataExploration;
import com.aliyun.odps.xlib.statistics.GISS;
import com.aliyun.odps.xlib.statistics.IntervalCalculator;
import com.aliyun.odps.xlib.statistics.Summary;
import com.aliyun.odps.xlib.statistics.SummaryResultCol;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.aliyun.odps.xlib.util.threads.OdpsUtilThread;
import com.aliyun.odps.xlib.util.threads.OdpsUtilThreadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ModelEvaluation {

	/**
	 * 计算预测值(分类标签)的混淆矩阵
	 * 
	 * @param referenceTableName    参考表，referenceLabelColName字段必须为目标值
	 * @param referencePartitions   参考表的分区
	 * @param referenceLabelColName 参考表"类别标签"字段名（参考值）
	 * @param referenceWeightColName 参考表的样本权重字段名称， 若为null，不使用样本权重
	 * @param targetTableName       输入表，targetLabelColName字段必须为实际预测值
	 * @param targetPartitions      输入表分区
	 * @param targetLabelColName    输入表"类别标签"字段名（预测值）
	 * @param modelTableName        若非空，将结果增加到模型表meta的cm中
	 * @param confusionMatrixTableName 混淆矩阵输出表
	 * @param jel 进度回调函数，null则不会回调跟踪任务进度
	 * @return ConfusionMatrix    混淆矩阵
	 * @throws Exception 
	 */
	public static ConfusionMatrix calcConfusionMatrix(String referenceTableName, String[] referencePartitions, String referenceLabelColName, 
				String referenceWeightColName, String targetTableName, String[] targetPartitions, String targetLabelColName,
				String modelTableName, String confusionMatrixTableName, JobEventListener jel) throws Exception {
		// Without a weight, only two columns are appended: reference label, then predicted label.
		if (referenceWeightColName == null) {
			String[] inputTables = { referenceTableName, targetTableName };
			List<String[]> inputSel = new ArrayList<String[]>();
			inputSel.add(new String[] { referenceLabelColName });
			inputSel.add(new String[] { targetLabelColName });
			List<String[]> inputParititions = new ArrayList<String[]>();
			inputParititions.add(referencePartitions);
			inputParititions.add(targetPartitions);
			DataTools.appendColumns(inputTables, inputSel, inputParititions, true, confusionMatrixTableName, null, jel);
		} else {
			// The reference table is listed a third time with the same partitions, so its weight
			// column is appended as the third column, after the label and the prediction.
			String[] inputTables = { referenceTableName, targetTableName , referenceTableName};
			List<String[]> inputSel = new ArrayList<String[]>();
			inputSel.add(new String[] { referenceLabelColName });
			inputSel.add(new String[] { targetLabelColName });
			inputSel.add(new String[] { referenceWeightColName });
			List<String[]> inputParititions = new ArrayList<String[]>();
			inputParititions.add(referencePartitions);
			inputParititions.add(targetPartitions);
			inputParititions.add(referencePartitions);
			DataTools.appendColumns(inputTables, inputSel, inputParititions, true, confusionMatrixTableName, null, jel);
		}
		
		// The confusion-matrix table name is stored in the model meta under key "cm".
		if (modelTableName != null) {
			addModelParaMeta(modelTableName, new String[] { "cm" }, new String[] { confusionMatrixTableName });
		}

		return new ConfusionMatrix(confusionMatrixTableName, null, jel);
	}
	
	/**
	 * 计算输入概率表的敏感度.
	 * 
	 * @param referenceTableName     参考表
	 * @param referencePartitions    参考表的分区
	 * @param referenceLabelColName  参考表"类别标签"字段名（参考值），它的类型可以是String, long, double
	 * @param referenceWeightColName 参考表的样本权重字段名称，若为null或者空串，不使用样本权重
	 * @param targetTableName        输入表，targetProbilityColName字段必须为预测概率
	 * @param targetPartitions       输入表分区
	 * @param targetProbilityColName 输入表概率字段名
	 * @param trueValue              为真的字段值
	 * @param modelTableName         若非空，将结果增加到模型表meta的tu和tv中
	 * @param graphConfusionTableName 样本敏感度估计输出表
	 * @param jel 进度回调函数，null则不会回调跟踪任务进度
	 * @return ProbEvaluation    敏感度估计结果
	 * @throws Exception 
	 */
	public static ProbEvaluation calcProbEvaluation(String referenceTableName, String[] referencePartitions, String referenceLabelColName, 
			String referenceWeightColName, String targetTableName, String[] targetPartitions, String targetProbilityColName, 
			String trueValue, String modelTableName, String graphConfusionTableName, JobEventListener jel) throws Exception {
		// The reference table's schema gives the label column type, which generate uses to decide
		// whether trueValue is quoted in the filter expression.
		OdpsTable ot = new OdpsTable(referenceTableName);
		ProbEvaluation ccost = ModelEvaluation.generate(referenceTableName, referencePartitions, referenceLabelColName, referenceWeightColName, 
				targetTableName, targetPartitions, targetProbilityColName, TypeConvert.stringToClass(ot.getColTypeByName(referenceLabelColName)), trueValue, null, jel);
		ccost.simplify();
		
		MTable mt = ccost.toMTable();
		OdpsTableWriter.write(graphConfusionTableName, mt);

		// Key "tu" gets the output table name and "tv" gets the true label value; an empty model
		// table name is skipped, as well as null.
		if (modelTableName != null && !modelTableName.isEmpty()) {
			addModelParaMeta(modelTableName, new String[] { "tu", "tv" }, new String[] { graphConfusionTableName, trueValue });
		}

		return ccost;
	}
	
	/**
	 * 在对于模型表的meta中, 增加新的Key-Value
	 * 
	 * @throws Exception
	 */
	public static XLibMetaNode addModelParaMeta(String modelTable, String[] keys, String[] values) throws Exception {
		// read xlibmeta
		String json = XLibMeta.getXlibMeta(modelTable);
		// The meta is parsed as JSON with the shared Gson instance; a table whose meta has no
		// model section is rejected before anything is written.
		XLibMetaNode xmeta = XLibConstant.GSON.fromJson(json, XLibMetaNode.class);
		if (xmeta.model == null) {
			throw new Exception("" + modelTable + " is not model");
		}
		// keys and values are paired by index, so values must be at least as long as keys.
		for (int i = 0; i < keys.length; ++i) {
			xmeta.model.para.put(keys[i], values[i]);
		}
		// write xlibmeta
		String json1 = XLibConstant.GSON.toJson(xmeta);
		// The whole meta object is written back, not only the changed keys; the updated node is
		// returned to the caller.
		XLibMeta.setXlibMeta(modelTable, json1);
		return xmeta;
	}
	
	/**
	 * Delegates unchanged to ClassifierEvaluation.precision.
	 */
	public static double calcPrecision(String referenceTableName, String[] referencePartitions,
		String referenceLabelColName, String referenceWeightColName, String targetTableName,
		String[] targetPartitions, String targetLabelColName, JobEventListener jel) throws Exception {
		return ClassifierEvaluation.precision(referenceTableName, referencePartitions, referenceLabelColName, referenceWeightColName,
				targetTableName, targetPartitions, targetLabelColName, jel);
	}

	private static ProbEvaluation generate(String referenceTableName, String[] referencePartitions, String referenceLabelColName, 
			String referenceWeightColName, String targetTableName, String[] targetPartitions, String targetProbilityColName, 
			Class trueValueClass, String trueValue, String falseValue, JobEventListener jel) throws Exception {
		if (null == referenceLabelColName || referenceLabelColName.isEmpty() 
			|| null == targetProbilityColName || targetProbilityColName.isEmpty()) {
			throw new RuntimeException("Target column name or probility column name should not be null.");
		}
		// Columns copied into the temporary table are prefixed t0_ (reference table) and t1_
		// (target table). The weight name is built even when no weight is given, but it is used
		// only in the weighted branch.
		String newtagColName = "t0_" + referenceLabelColName;
		String newweightColName = "t0_" + referenceWeightColName;
		String newprobColName = "t1_" + targetProbilityColName;

		String[] tagExprTrueFalse = new String[2];
		// Builds the true-class filter. A null trueValue tests IS NULL, a String label is quoted,
		// and other types are compared bare. For example, label y with value 1 gives "t0_y='1'"
		// for a String column and "t0_y=1" for a numeric one.
		if (trueValue == null) {
			tagExprTrueFalse[0] = newtagColName + " is NULL";
		} else {
			if (trueValueClass == String.class) {
				tagExprTrueFalse[0] = newtagColName + "=" + "'" + trueValue + "'";
			} else {
				tagExprTrueFalse[0] = newtagColName + "=" + trueValue;
			}
		}
		// The false class is the negation of the true filter, so the two expressions split the
		// rows by label.
		tagExprTrueFalse[1] = "not (" + tagExprTrueFalse[0] + ")";

		// The temporary table holds the joined columns and is dropped once the result has been
		// computed.
		String tempTableName = XLibSession.getTempTableName();
		double icTrue[] = null;
		double icFalse[] = null;
		double tags[] = null;
		// Unweighted branch: each probability bin contributes its row count.
		if (referenceWeightColName == null || referenceWeightColName.isEmpty()) {
			String[] inputTables = { referenceTableName, targetTableName };
			List<String[]> inputSel = new ArrayList<String[]>();
			inputSel.add(new String[] { referenceLabelColName });
			inputSel.add(new String[] { targetProbilityColName });
			List<String[]> inputParititions = new ArrayList<String[]>();
			inputParititions.add(referencePartitions);
			inputParititions.add(targetPartitions);
			String[] outputColNames = { newtagColName, newprobColName };
			DataTools.appendColumns(inputTables, inputSel, inputParititions, true, tempTableName, outputColNames, null, jel);
			// From here on the column names refer to the renamed columns in the temporary table.
			referenceLabelColName = newtagColName;
			targetProbilityColName = newprobColName;
			XTable xtable = new XTable(tempTableName);
			
			// Summary statistics are computed once per class expression, so the probability
			// column's distribution is available separately for true and false rows.
			GISS giss = Summary.calcByClasses(xtable.tableName, null, xtable.getColNames(), tagExprTrueFalse, "1", jel);
			SummaryResultCol srcTrue = giss.getSRT(tagExprTrueFalse[0]).col(targetProbilityColName);
			SummaryResultCol srcFalse = giss.getSRT(tagExprTrueFalse[1]).col(targetProbilityColName);
			// When no false label is given, the smallest key in the false rows' label frequency
			// map is used, since TreeMap.firstKey returns the lowest key.
			if (falseValue == null) {
				SummaryResultCol srcFalseValue = giss.getSRT(tagExprTrueFalse[1]).col(referenceLabelColName);
				TreeMap tm = srcFalseValue.getFrequencyMap();
				if (tm != null && tm.size() > 0) {
					falseValue = tm.firstKey().toString();
				}
			}

			IntervalCalculator icTrueTemp = srcTrue.getIntervalCalculator();
			IntervalCalculator icFalseTemp = srcFalse.getIntervalCalculator();
			// Both calculators are brought to one shared binning; the loop below depends on this,
			// because it pairs true and false counts by index and takes the bin tags from the true
			// side only.
			IntervalCalculator.update2MaxStepSameRange(new IntervalCalculator[] { icTrueTemp, icFalseTemp });

			int n = icTrueTemp.getCount().length;
			icTrue = new double[n];
			icFalse = new double[n];
			tags = new double[n];
			for (int i = 0; i < n; ++i) {
				icTrue[i] = icTrueTemp.getCount()[i];
				icFalse[i] = icFalseTemp.getCount()[i];
				tags[i] = icTrueTemp.getTag(i).doubleValue();
			}
		} else {
			String[] inputTables = { referenceTableName, targetTableName };
			List<String[]> inputSel = new ArrayList<String[]>();
			inputSel.add(new String[] { referenceLabelColName, referenceWeightColName });
			inputSel.add(new String[] { targetProbilityColName });
			List<String[]> inputParititions = new ArrayList<String[]>();
			inputParititions.add(referencePartitions);
			inputParititions.add(targetPartitions);
			String[] outputColNames = { newtagColName, newweightColName, newprobColName };
			DataTools.appendColumns(inputTables, inputSel, inputParititions, true, tempTableName, outputColNames, null, jel);
			referenceLabelColName = newtagColName;
			referenceWeightColName = newweightColName;
			targetProbilityColName = newprobColName;
			XTable xt = new XTable(tempTableName);

			List ltrue = new ArrayList();
			List lfalse = new ArrayList();
			ltrue.add(referenceWeightColName);
			lfalse.add(referenceWeightColName);

			// The two DataExploration.create calls run through the thread manager, and their
			// results come back in os in the order the threads were given.
			OdpsUtilThread ot1 = new OdpsUtilThread(DataExploration.class, "create", new Object[]{xt, null, tagExprTrueFalse[0], targetProbilityColName, ltrue, jel});
			OdpsUtilThread ot2 = new OdpsUtilThread(DataExploration.class, "create", new Object[]{xt, null, tagExprTrueFalse[1], targetProbilityColName, lfalse, jel});
			Object[] os = OdpsUtilThreadManager.execute(new OdpsUtilThread[] {ot1, ot2});

			IntervalCalculator icTrueTemp = (IntervalCalculator) os[0];
			IntervalCalculator icFalseTemp = (IntervalCalculator) os[1];

			if (!ltrue.contains(referenceWeightColName)) {
				throw new RuntimeException("Get weight sum error.");
			}

			// Measure calculators are indexed by [bin][measure column], and idx selects the weight
			// column's sums.
			int idx = ltrue.indexOf(referenceWeightColName);
			icTrueTemp.updateMeasureCalculatorsByCol(idx);
			icFalseTemp.updateMeasureCalculatorsByCol(idx);
			IntervalCalculator.update2MaxStepSameRange(new IntervalCalculator[] { icTrueTemp, icFalseTemp });

			int n = icTrueTemp.getMeasureCalculators().length;
			icTrue = new double[n];
			icFalse = new double[n];
			tags = new double[n];
			for (int i = 0; i < n; ++i) {
				icTrue[i] = icTrueTemp.getMeasureCalculators()[i][idx].sum;
				icFalse[i] = icFalseTemp.getMeasureCalculators()[i][idx].sum;
				tags[i] = icTrueTemp.getTag(i).doubleValue();
			}
		}

		// If no false label was found or given, a readable one is derived from the true value,
		// such as "not yes" for String labels or "! 1" otherwise.
		if (falseValue == null) {
			if (trueValueClass == String.class) {
				falseValue = "not " + (trueValue == null ? "null" : trueValue);
			} else {
				falseValue = "! " + (trueValue == null ? "null" : trueValue);
			}
		}
		ProbEvaluation mecs = ModelEvaluation.generate(icTrue, icFalse, tags, trueValue, falseValue);

		OdpsTable.dropTempTable(tempTableName);
		return mecs;
	}

	private static ProbEvaluation generate(double countTrue[], double countFalse[], 
			double tags[], String trueValue, String falseValue) {
		// Totals of true and false weight over all bins are the denominators for lift share, ROC
		// rates and recall.
		double totalTrue = 0.0;
		double totalFalse = 0.0;
		int n = countTrue.length;
		for (int i = 0; i < n; ++i) {
			totalTrue += countTrue[i];
			totalFalse += countFalse[i];
		}
		double totalAll = totalTrue + totalFalse;

		//{lift
		LiftChart lift = new LiftChart();
		// Lift and ROC get n+1 points, starting at the origin with threshold at or just above 1.0;
		// recall-precision and the confusion matrix get one point per bin.
		lift.x = new double[n + 1];
		lift.y = new double[n + 1];
		lift.p = new double[n + 1];

		lift.x[0] = 0;
		lift.y[0] = 0;
		lift.p[0] = 1.0;
		//}

		//{Roc
		RocCurve roc = new RocCurve();
		roc.x = new double[n + 1];
		roc.y = new double[n + 1];
		roc.p = new double[n + 1];

		roc.x[0] = 0;
		roc.y[0] = 0;
		roc.p[0] = 1.0 + 1e-15;
		//}

		//{RecallAndPrecision, Recall=TP/TP+FN, Precison=TP/TP+FP
		RecallPrecisionCurve rp = new RecallPrecisionCurve();
		rp.x = new double[n];
		rp.y = new double[n];
		rp.p = new double[n];
		rp.count = new long[n];
		//}

		//{ConfusionMatrix
		ProbConfusionMatrix cm = new ProbConfusionMatrix();
		cm.p = new double[n];
		cm.tp = new double[n];
		cm.fp = new double[n];
		cm.tn = new double[n];
		cm.fn = new double[n];

		cm.p[0] = 1.0;
		cm.tp[0] = 0;
		cm.fp[0] = 0;
		cm.tn[0] = totalFalse;
		cm.fn[0] = totalTrue;

		cm.trueValue = trueValue;
		cm.falseValue = falseValue;
		//}

		double curTrue = 0;
		double curFalse = 0;
		// Bins are visited from the highest tag (index n-1) down, accumulating true and false
		// totals, so at threshold p every sample in a bin with tag >= p counts as predicted
		// positive. For example, with countTrue={1,3}, countFalse={4,2} and tags={0.25,0.75}, the
		// totals are 4 true and 6 false. Step 0 (p=0.75) gives lift (0.5, 3), ROC (0.333, 0.75),
		// precision 0.6, recall 0.75 and tp=3, fn=1, fp=2, tn=4. Step 1 (p=0.25) gives lift (1,
		// 4), ROC (1, 1), precision 0.4 and recall 1.
		for (int i = 0; i < n; ++i) {
			double p = tags[n - 1 - i];
			curTrue += countTrue[n - 1 - i];
			curFalse += countFalse[n - 1 - i];

			// {lift
			lift.x[i + 1] = (curTrue + curFalse) / totalAll;
			lift.y[i + 1] = curTrue;
			lift.p[i + 1] = p;
			//}

			// {roc 
			if (totalFalse == 0) {
				roc.x[i + 1] = 1.0;
			} else {
				roc.x[i + 1] = 1.0 * curFalse / totalFalse;
			}
			if (totalTrue == 0) {
				roc.y[i + 1] = 1.0;
			} else {
				roc.y[i + 1] = 1.0 * curTrue / totalTrue;
			}
			roc.p[i + 1] = p;
			//}

			// {RecallAndPrecision
			// Precison
			rp.x[i] = 1.0 * curTrue / (curTrue + curFalse);
			// Recall
			if (totalTrue == 0) {
				rp.y[i] = 1.0;
			} else {
				rp.y[i] = 1.0 * curTrue / totalTrue;
			}
			rp.p[i] = p;
			// The cumulative count is truncated to long, so weighted sums lose their fractional
			// part here.
			rp.count[i] = (long) (curTrue + curFalse);
			//}

			// {ConfusionMatrix
			cm.p[i] = p;
			cm.tp[i] = curTrue;
			cm.fn[i] = totalTrue - curTrue;
			cm.fp[i] = curFalse;
			cm.tn[i] = totalFalse - curFalse;
			//}
		}

		ProbEvaluation cc = new ProbEvaluation();
		cc.liftChart = lift;
		cc.rocCurve = roc;
		cc.recallPrecisionCurve = rp;
		cc.binaryConfusionMatrix = cm;
		return cc;
	}
}

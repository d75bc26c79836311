/*
 * Provides static train, load and predict entry points for a Bayes classifier, all delegating to
 * DiscriminantAnalysis. Before loading or predicting by table name, the code reads the model name
 * stored in the table's meta and rejects any table whose name differs from the string form of
 * XLibMetaModelNode.ModelName.bayes. The BayesModel overload of predict only unwraps the table
 * name and goes through the same check. The short overloads pass a null JobEventListener.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;

public class Bayes {

	/**
	 * Only the stored model name is checked; the returned BayesModel carries just the table name,
	 * with no label functions loaded.
	 */
	public static BayesModel loadModel(String modelTableName) throws Exception {
		if (null == modelTableName || modelTableName.isEmpty()) {
			throw new Exception("modelTableName is null!");
		}
		String modelName = DiscriminantAnalysis.getModelName(modelTableName);
		if (null == modelName) {
			throw new Exception("modelName in meta is null !");
		} else {
			if (!modelName.equals(String.valueOf(XLibMetaModelNode.ModelName.bayes))) {
				throw new Exception(modelTableName
						+ "  is not Bayes Model , not suport !");
			}
		}
		return new BayesModel(modelTableName);
	}

	// 模型训练
	public static BayesModel train(String inputTableName,
			String[] inputPartitions, String[] featureColNames,
			String labelColName, String modelTableName) throws Exception {
		// Forwards with a null listener to the overload below.
		return train(inputTableName, inputPartitions, featureColNames,
				labelColName, modelTableName, null);
	}

	public static BayesModel train(String inputTableName,
			String[] inputPartitions, String[] featureColNames,
			String labelColName, String modelTableName,
			JobEventListener jel) throws Exception {
		// Passes null for the three DiscriminantAnalysis.train parameters this class does not use
		// and keeps only the bayes field of the result.
		return DiscriminantAnalysis.train(inputTableName, inputPartitions,
				featureColNames, labelColName, null, modelTableName, null,
				null, jel).bayes;
	}

	// 模型预测
	public static void predict(String inputTableName,
			String[] inputPartitions, String modelTableName,
			String outputTableName, String[] appendColNames,
			String outputPartition) throws Exception {
		predict(inputTableName, inputPartitions, modelTableName, outputTableName,
				appendColNames, outputPartition, null);
	}

	public static void predict(String inputTableName,
			String[] inputPartitions, BayesModel model,
			String outputTableName, String[] appendColNames, String outputPartition)
			throws Exception {
		// A null model is rejected here because its table name is needed to delegate.
		if (null == model) {
			throw new Exception(" model[BayesModel] is null!");
		}
		predict(inputTableName, inputPartitions, model.getModelTableName(),
				outputTableName, appendColNames, outputPartition, null);
	}

	public static void predict(String inputTableName,
			String[] inputPartitions, String modelTableName,
			String outputTableName, String[] appendColNames,
			String outputPartition, JobEventListener jel) throws Exception {
		if (null == modelTableName || modelTableName.isEmpty()) {
			throw new Exception("modelTableName is null!");
		}
		// Repeats the loadModel checks, then forwards the confirmed modelName so
		// DiscriminantAnalysis.predict knows which model it is running.
		String modelName = DiscriminantAnalysis.getModelName(modelTableName);
		if (null == modelName) {
			throw new Exception("modelName  in meta  is null !");
		} else {
			if (!modelName.equals(String.valueOf(XLibMetaModelNode.ModelName.bayes))) {
				throw new Exception(modelTableName
						+ "  is not Bayes Model , not suport !");
			}
		}
		DiscriminantAnalysis.predict(inputTableName, inputPartitions,
				modelTableName, modelName, outputTableName, appendColNames,
				outputPartition, jel);
	}

}

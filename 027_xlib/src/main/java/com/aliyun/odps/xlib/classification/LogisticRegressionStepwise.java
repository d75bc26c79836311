/*
 * Offers stepwise logistic regression as static load, train and predict calls that delegate to
 * LogisticRegression. train forwards to trainImplement with the stepwise selection settings and no
 * L1 or lambda values. It returns a model that holds both the model table and the selection-info
 * table names. predict forwards to predictImplement using only the model's table name. loadModel
 * accepts a table only if LogisticRegression recognizes it as a logistic regression model.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.listener.JobEventListener;

public class LogisticRegressionStepwise {
	/**
	 * The returned model has no step-info table name, since only the model table is known here.
	 */
	public static LogisticRegressionStepwiseModel loadModel(String modelTableName) throws Exception {		
		if (!LogisticRegression.isLogisticRegressionModel(modelTableName)) {
			throw new Exception("table " + modelTableName +" not logistic regression model");
		}
		return new LogisticRegressionStepwiseModel(modelTableName);
	}
	 
	
	public static LogisticRegressionStepwiseModel train(String inputTableName,
				                       String[] inputPartitions,
				                       String[] featureColNames,
				                       String labelColName,		
				                       String goodValue,
				                       String modelTableName,
				                       Integer maxIter,
				                       Double epsilon,
				                       String selection,
				                       String selectionInfoTableName,
				                       Double slentry,
				                       Double slstay,
				                       Integer includeFeaturesNum) throws Exception {
	    // Turns a null goodValue into "", so the next layer never gets null for it.
	    if(null == goodValue || goodValue.isEmpty()) {
	    	goodValue = "";
	    }

		// Passes a null listener to the full overload.
		return train(inputTableName, inputPartitions, featureColNames, 
				labelColName, goodValue, modelTableName, 
				maxIter, epsilon, selection, selectionInfoTableName, slentry, slstay, 
				includeFeaturesNum, null);
	}	
	
	public static LogisticRegressionStepwiseModel train(String inputTableName,
			                       String[] inputPartitions,
			                       String[] featureColNames,
			                       String labelColName,			                       
			                       String goodValue,
			                       String modelTableName,
			                       Integer maxIter,
			                       Double epsilon,
			                       String selection,
			                       String selectionInfoTableName,
			                       Double slentry,
			                       Double slstay,
			                       Integer includeFeaturesNum,
			                       JobEventListener jel) throws Exception {
	    // Passes a positional null for the argument between goodValue and modelTableName, and, per
	    // the inline note, nulls for the L1 and lambda settings.
	    LogisticRegression.trainImplement(inputTableName, inputPartitions, featureColNames, 
				labelColName, goodValue,
				null,
				modelTableName, maxIter, epsilon, 
				null, null,//L1, landa, 
				selection, selectionInfoTableName, slentry, slstay, 
				includeFeaturesNum, jel);
	    // Records selectionInfoTableName as the step-info table, so getStepInfoTableName returns
	    // it on models built here.
	    return new LogisticRegressionStepwiseModel(modelTableName, selectionInfoTableName);
	}
	
	public static void predict(String inputTableName, 
			String[] selectedInputPartitions, 
			LogisticRegressionStepwiseModel model,
			String outputTableName,
			String outputPartition,
			String labelValueToPredict,
			String[] reservedColsName) throws Exception {
		// Uses only the model's table name, so model must not be null. Nulls fill the argument
		// after the partitions, the one after outputPartition and the listener.
		LogisticRegression.predictImplement(inputTableName, selectedInputPartitions, null, 
				                            model.getModelTableName(), outputTableName, 
				                            outputPartition, null, 
				                            labelValueToPredict, reservedColsName, null);
		
	}
}

/*
 * Trains and applies four kinds of discriminant classifiers on ODPS tables: naive Bayes, Bayes,
 * Fisher and distance. Training checks the input table and its columns. Then, for each model table
 * name that is not empty, it calls DiscriminantAnalysisModels.train and writes the result with one
 * shared ModelWriter. Prediction reads the model kind from the model table's metadata, maps the
 * model's feature names to input column indexes and describes the input, model and output data as
 * JSON. It then estimates resources and runs one Fuxi map job, waiting until it ends. When extra
 * input columns are requested, the job writes to a temporary table, which is then joined by column
 * with the input and dropped.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsDataFormat;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.dataproc.DataTools;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.TableUtil;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only static members and no instance state, so callers never create it. The constants pair
 * a job name with a worker class for each of the four model kinds, and the predict dispatcher
 * picks one pair.
 */
public class DiscriminantAnalysis {

	// mr configuration.

	/*
	 * NaiveBayes predict MR job name
	 */
	final static String NaiveBayesPredictJobName = "naivebayes_predict_mr";
	/*
	 * NaiveBayes predict MR task worker class name
	 */
	final static String NaiveBayesPredictTaskWorkerClassName = "NaiveBayesMapTask";
	/*
	 * Bayes predict MR job name
	 */
	final static String BayesPredictJobName = "bayes_predict_mr";
	/*
	 * Bayes predict MR task worker class name
	 */
	final static String BayesPredictTaskWorkerClassName = "BayesMapTask";
	/*
	 * Fisher predict MR job name
	 */
	final static String FisherPredictJobName = "fisher_predict_mr";
	/*
	 * Fisher predict MR task worker class name
	 */
	final static String FisherPredictTaskWorkerClassName = "FisherMapTask";
	/*
	 * Distance predict MR job name
	 */
	final static String DistancePredictJobName = "distance_predict_mr";
	/*
	 * Distance predict MR task worker class name
	 */
	final static String DistancePredictTaskWorkerClassName = "DistanceMapTask";

	/*
	 * maximum value of feature column
	 */
	private static final int MAX_FEATURE_NUMBER = 1000;

	// end of mr configuration.

	// 获取鉴别模型名称
	public static String getModelName(String modelTableName) throws Exception {
		// 参数验证
		if(null == modelTableName || modelTableName.isEmpty()) {
			throw new Exception("modelTableName is null!");
		}
		// getDiscriminantModelMeta throws when the table does not exist, so a missing table fails
		// here instead of returning an empty name.
		XLibMetaNode xmeta = getDiscriminantModelMeta(modelTableName);
		// Returns the enum's string form when the metadata has a model name. Otherwise it returns
		// "", which the dispatching predict overload rejects as an empty modelName.
		if(null != xmeta && null != xmeta.model && null != xmeta.model.name){
			return String.valueOf(xmeta.model.name);
		}
		return "";
	}
	public static boolean isModelTable(String tableName) throws Exception {
		// 参数验证
		if(null == tableName || tableName.isEmpty()) {
			throw new Exception("tableName is null!");
		}
		// A table counts as a model table only if its metadata names one of the four discriminant
		// kinds. Models of other kinds give false.
		XLibMetaNode xmeta = getDiscriminantModelMeta(tableName);
		if(null != xmeta && null != xmeta.model && null != xmeta.model.name && 
				(xmeta.model.name == XLibMetaModelNode.ModelName.nvbayes ||
				 xmeta.model.name == XLibMetaModelNode.ModelName.bayes ||
				 xmeta.model.name == XLibMetaModelNode.ModelName.fisher ||
				 xmeta.model.name == XLibMetaModelNode.ModelName.distance 
				)){
			return true;
		}
		return false;
	}

	/**
	 * Trains each requested model in a fixed order: nvbayes, bayes, fisher, distance. Each output
	 * name is checked just before its own model is trained. If a later name is illegal or already
	 * exists, the tables for earlier models have already been written. dcm is replaced by every
	 * train call, so the returned object is the one from the last kind trained.
	 */
	public static DiscriminantAnalysisModels train(
			String inputTableName, 
			String[] inputPartitions, 

			String[] featureColNames, 
			String labelColName, 

			String naivebayesModelTableName,
			String bayesModelTableName,
			String fisherModelTableName,
			String distanceModelTableName,

			JobEventListener jel
			) 
					throws Exception 
					{
		// 参数验证
		if(null == inputTableName || inputTableName.isEmpty()) {
			throw new Exception("inputTableName is null!");
		}
		// At least one of the four model table names must be given. Example: only
		// fisherModelTableName set means only the Fisher model is trained and written.
		if(( null == distanceModelTableName || distanceModelTableName.isEmpty()) &&
				(null == naivebayesModelTableName || naivebayesModelTableName.isEmpty()) &&
				(null == bayesModelTableName || bayesModelTableName.isEmpty()) &&
				(null == fisherModelTableName || fisherModelTableName.isEmpty())) 
		{
			throw new Exception("ModelTableName is null or empty!");
		}
		// 输入表类型判断
		String inputTableType = getTableType(inputTableName);
		// getTableType returns "sparse", "dense" or "" for anything that is not a plain table, so
		// matrix-format inputs are rejected here.
		if(!inputTableType.equals("table"))
		{
			throw new Exception("Type of "+inputTableName + " is " + inputTableType + ", not table!");
		}

		if(null == featureColNames || featureColNames.length == 0) {
			throw new Exception("featureColNames is null!");
		}

		if(null == labelColName || labelColName.isEmpty()) {
			throw new Exception("labelColName is null!");
		}

		// 判断labelColName是否在featureColNames中
		for(int i = 0; i < featureColNames.length; i++) {
			if(labelColName.equals(featureColNames[i])) {
				throw new Exception("error：labelColName is contained by featureColNames!");
			}
		}

		// 输入表是否存在检验
		OdpsTable inTable = new OdpsTable(inputTableName);
		if(null == inTable){
			throw new Exception("inTable is null!");
		}
		
		
		// Opened only to check that the chosen partitions hold at least one row. The data is not
		// passed on to training.
		OdpsInputData inputData = new OdpsInputData(inputTableName, inputPartitions);
		if(null == inputData || inputData.getRowSize() <=0 ){
			throw new Exception(inputTableName + " does not have data!");
		}

		// 取出labelColName的数据类型
		Class labelColType = inTable.getColClassByName(labelColName);

		if(null == labelColType){
			throw new Exception("type of " + labelColName + " is null!");
		}

		// Date labels are the only label type refused here. Any other non-null column class
		// passes.
		if(labelColType == Date.class){
			throw new Exception("type of " + labelColName + " is date, not support date, only support boolean,bigint,double,string!");
		}

		//判断列类型是否是long或者double类型
		if(!isNumber(inTable, featureColNames)){
			throw new Exception("inputTableName colNameType is not double or bigint!");
		}

		if(isRepeat(featureColNames)){
			throw new Exception("featureColNames is repeat!");
		}

		// Caps features at MAX_FEATURE_NUMBER, which is 1000. With 1001 feature names training
		// stops before any model is built.
		if(featureColNames.length > MAX_FEATURE_NUMBER){
			throw new Exception("number of feature is too large , only support "+ MAX_FEATURE_NUMBER +" column !");
		}

		DiscriminantAnalysisModels dcm = null;

		ModelWriter mw = new ModelWriter(inputTableName);
		// 训练nvbayes模型
		if(null != naivebayesModelTableName && !naivebayesModelTableName.isEmpty()){
			// 输出表是否合法检验
			if (!TableUtil.isLegalTableName(naivebayesModelTableName)) {
				throw new Exception(naivebayesModelTableName + " is an illegal table name!");
			}
			// 输出表是否存在检验
			if(OdpsTable.exists(naivebayesModelTableName)){
				throw new Exception("table " + naivebayesModelTableName + "   is already exists!");
			}
			// The string "nvbayes" tells the shared trainer which kind to build. The result is
			// expected in the matching field: nvbayes, bayes, fisher or dist.
			dcm = DiscriminantAnalysisModels.train(inputTableName, inputPartitions, featureColNames, labelColName, "nvbayes", jel);
			if((null == dcm || null == dcm.nvbayes)){
				throw new Exception(" train nvbayes model failed!");
			}
			// The model table name is set on the model before it is written, so the writer sees
			// it.
			dcm.nvbayes.setModelTableName(naivebayesModelTableName);
			mw.write(dcm.nvbayes, naivebayesModelTableName);
		}


		// 训练bayes模型
		if(null != bayesModelTableName && !bayesModelTableName.isEmpty()){
			// 输出表是否合法检验
			if (!TableUtil.isLegalTableName(bayesModelTableName)) {
				throw new Exception(bayesModelTableName + " is an illegal table name!");
			}
			// 输出表是否存在检验
			if(OdpsTable.exists(bayesModelTableName)){
				throw new Exception("table " + bayesModelTableName + "   is already exists!");
			}
			dcm = DiscriminantAnalysisModels.train(inputTableName, inputPartitions, featureColNames, labelColName, "bayes", jel);
			if(null == dcm || null == dcm.bayes){
				throw new Exception("train bayes model failed!");
			}
			dcm.bayes.setModelTableName(bayesModelTableName);
			mw.write(dcm.bayes, bayesModelTableName);
		}

		// 训练fisher模型
		if(null != fisherModelTableName && !fisherModelTableName.isEmpty()){
			if(!TableUtil.isLegalTableName(fisherModelTableName)){
				throw new Exception(fisherModelTableName + " is an illegal table name!");
			}
			if(OdpsTable.exists(fisherModelTableName)){
				throw new Exception("table " + fisherModelTableName + "   is already exists!");
			}
			dcm = DiscriminantAnalysisModels.train(inputTableName, inputPartitions, featureColNames, labelColName, "fisher", jel);
			if(null == dcm || null == dcm.fisher){
				throw new Exception("train fisher model failed!");
			}
			dcm.fisher.setModelTableName(fisherModelTableName);
			mw.write(dcm.fisher, fisherModelTableName);
		}

		// 训练距离模型
		if(null != distanceModelTableName && !distanceModelTableName.isEmpty()){
			if(!TableUtil.isLegalTableName(distanceModelTableName)){
				throw new Exception(distanceModelTableName + " is an illegal table name!");
			}
			if(OdpsTable.exists(distanceModelTableName)){
				throw new Exception("table " + distanceModelTableName + "   is already exists!");
			}
			dcm = DiscriminantAnalysisModels.train(inputTableName, inputPartitions, featureColNames, labelColName, "distance", jel);
			if(null == dcm || null == dcm.dist){
				throw new Exception("train mdist model failed!");
			}
			dcm.dist.setModelTableName(distanceModelTableName);
			mw.write(dcm.dist, distanceModelTableName);
		}
		return dcm;
	}

	/**
	 * Same as the full train overload, but with no listener and with the returned models
	 * discarded.
	 */
	public static void train(
			String inputTableName, 
			String[] inputPartitions, 

			String[] featureColNames, 
			String labelColName, 

			String naivebayesModelTableName,
			String bayesModelTableName,
			String fisherModelTableName,
			String distanceModelTableName
			)throws Exception
	{
		train(inputTableName, inputPartitions, featureColNames, labelColName, 
				naivebayesModelTableName,bayesModelTableName,fisherModelTableName,distanceModelTableName, null);
	}


	/**
	 * Delegates with a null listener. The model kind is still read from the model table's
	 * metadata.
	 */
	public static void predict(
			String inputTableName,
			String[] inputPartitions,
			String modelTableName,
			String outputTableName,
			String[] appendColNames,
			String outputPartition
			) 
					throws Exception 
					{
		predict(inputTableName, inputPartitions,
				modelTableName, outputTableName,appendColNames,outputPartition,null);
	}

	/**
	 * Writes the prediction table without appended columns and without an output partition.
	 */
	public static void predict(
			String inputTableName,
			String[] inputPartitions,
			String modelTableName,			
			String outputTableName,
			JobEventListener jel) 
					throws Exception 
					{
		predict(inputTableName, inputPartitions,
				modelTableName, outputTableName,null,null,jel);
	}


	 /**
     * Predict
     *  
     * 
     * @param inputTableName
     * @param modelTableName
     * @param outputTableName
     * @param appendColNames -- optional: the columns will appear in output table.
     * @param jel -- optional
     */
	public static void predict(
			String inputTableName,
			String[] inputPartitions,
			String modelTableName,
			String outputTableName,
			String[] appendColNames,
			String outputPartition,

			JobEventListener jel					
			) 
					throws Exception 
					{
		// 模型名称从模型表的meta中读取
		predict(inputTableName, 
				inputPartitions, 
				modelTableName, 
				getModelName(modelTableName),
				outputTableName, 				
				appendColNames,
				outputPartition,
				jel);
	}



	/**
	 * Checks the arguments and the table types, then picks the job name and worker class from
	 * modelName. The four branches differ only in that pair. Any other name, including a model of
	 * a non-discriminant kind, ends in an exception.
	 */
	public static void predict(
			String inputTableName,
			String[] inputPartitions,
			String modelTableName,
			String modelName,
			String outputTableName,
			String[] appendColNames,
			String outputPartition,

			JobEventListener jel					
			) 
					throws Exception 
					{
		// 参数验证
		if(null == inputTableName || inputTableName.isEmpty()) {
			throw new Exception("inputTableName is null!");
		}
		if(null == modelTableName || modelTableName.isEmpty()) {
			throw new Exception("modelTableName is null!");
		}
		if(null == outputTableName || outputTableName.isEmpty()) {
			throw new Exception("outputTableName is null!");
		}
		if(null == modelName || modelName.isEmpty()) {
			throw new Exception(" modelName is null!");
		}

		// 输入表类型判断
		String inputTableType = getTableType(inputTableName);
		if(!inputTableType.equals("table"))
		{
			throw new Exception("Type of "+inputTableName + " is " + inputTableType + ", not table!");
		}
		// A table whose metadata names a discriminant model cannot serve as prediction input.
		if(DiscriminantAnalysis.isModelTable(inputTableName)){
			throw new Exception(inputTableName + " is not common table!");
		}
		// 判断模型表类型
		String modelTableType = getTableType(modelTableName);
		if(!modelTableType.equals("table"))
		{
			throw new Exception("Type of "+modelTableName + " is " + modelTableType + ", not table!");
		}

		String tempOutputTableName = outputTableName;
		boolean isAppend = false;
		// With append columns, the map job writes only predictions into a session temporary table.
		// The join step below then builds the real output table.
		if(null != appendColNames && appendColNames.length > 0){
			tempOutputTableName = XLibSession.getTempTableName();
			isAppend = true;
		}

		// modelName is compared with the enum constants' string forms, which are also what
		// getModelName returns.
		if(modelName.equals(String.valueOf(XLibMetaModelNode.ModelName.nvbayes))){
			predict(inputTableName,
					inputPartitions,
					modelTableName,
					tempOutputTableName,
					outputPartition,
					NaiveBayesPredictJobName,
					NaiveBayesPredictTaskWorkerClassName,
					jel);
		}else if(modelName.equals(String.valueOf(XLibMetaModelNode.ModelName.bayes))) {
			predict(inputTableName,
					inputPartitions,
					modelTableName,
					tempOutputTableName,
					outputPartition,
					BayesPredictJobName,
					BayesPredictTaskWorkerClassName,
					jel);
		}else if(modelName.equals(String.valueOf(XLibMetaModelNode.ModelName.fisher))) {
			predict(inputTableName,
					inputPartitions,
					modelTableName,
					tempOutputTableName,
					outputPartition,
					FisherPredictJobName,
					FisherPredictTaskWorkerClassName,
					jel);
		}else if(modelName.equals(String.valueOf(XLibMetaModelNode.ModelName.distance))) {
			predict(inputTableName,
					inputPartitions,
					modelTableName,
					tempOutputTableName,
					outputPartition,
					DistancePredictJobName,
					DistancePredictTaskWorkerClassName,
					jel);
		}else{
			throw new Exception(modelName + "is not discriminant model, not support!");
		}

		if (isAppend) {
			// The two lists line up with inputTableNames by position: the input table uses
			// appendColNames and the caller's partitions, and the temporary table uses null for
			// both.
			String[] inputTableNames = {inputTableName, tempOutputTableName };
			List<String[]> selectCols = new ArrayList<String[]>();
			selectCols.add(appendColNames);
			selectCols.add((String[]) null);
			List<String[]> inputPartitionsInfos = new ArrayList<String[]>();
			inputPartitionsInfos.add(inputPartitions);
			inputPartitionsInfos.add((String[]) null);
			// Lets appendColumns rename clashing column names, for example an appended column with
			// the same name as the prediction column.
			boolean autoRenameCol = true;

			DataTools.appendColumns(inputTableNames, selectCols, inputPartitionsInfos,
					autoRenameCol, outputTableName, outputPartition);

			// Dropped only after the join has been written, since the join reads from it.
			OdpsTable.dropTempTable(tempOutputTableName);
		}

	}


	/**
	 * Shortest form: all partitions, no appended columns, no output partition and no listener.
	 */
	public static void predict(
			String inputTableName,
			String modelTableName,			
			String outputTableName) 
					throws Exception 
					{
		predict(inputTableName, null,
				modelTableName, outputTableName, null);
	}


	/**
	 * Runs one prediction job for a job name and worker class that the caller has already chosen.
	 * Input features are found by name in the model config, so each input column name must be
	 * unique. Otherwise the first match would win silently. The model data excludes the pt=conf
	 * partition.
	 */
	static void predict(						
			String inputTableName,
			String[] inputPartitions,
			String modelTableName,
			String outputTableName,
			String outputPartition,

			String jobName,
			String taskWorkerClassName,

			JobEventListener jel					
			) 
					throws Exception 
					{
		// 参数验证I
		checkParam(inputTableName, modelTableName, outputTableName);

		// 检查输入表的列名是不是有重复的列名
		OdpsTable inTable = new OdpsTable(inputTableName);
		String[] colNames = inTable.getColNames();
		// 取出inputTableName的类型
		Class[] colTypes = inTable.getTypes();
		if(null == colNames || colNames.length == 0) {
			throw new Exception("inputTableName's column number is zero!");
			}

			if(null == colTypes){
				throw new Exception("inputTableName's column type is null!");
			}

			if(isRepeat(colNames)){
				throw new Exception("inputTableName's column is repeat!");
			}

		// The model config gives featuresSize and featuresList. These decide which input columns
		// are fed to the job and in what order.
		DiscriminantAnalysisModelConfig modelConf = DiscriminantAnalysisModelConfig.readByGson(modelTableName);
		if(null == modelConf){
			throw new Exception("modelConf is null!");
		}

		// 读取模型特征列
		int[] featureColIds = getFeatureColIds(modelConf, colNames);
		if(null == featureColIds){
			throw new Exception("featureColIds is null!");
		}
		// 检验数据类型各列需要为Double或者long型
		if(!isNumber(colTypes, featureColIds)){
			throw new Exception("feature data only support Double or bigint!");
		}

		if(featureColIds.length > MAX_FEATURE_NUMBER){
			throw new Exception("number of feature is too large, only support" + MAX_FEATURE_NUMBER + " feature !");
		}

		//参数验证II
		OdpsInputData inputTableData = new OdpsInputData(inputTableName, inputPartitions, featureColIds);
		if(null == inputTableData || inputTableData.getRowSize() <= 0 ){
			throw new Exception(inputTableName + " does not have data!");
		}
		String inputTableJson = inputTableData.toJson();
		// Only the data partitions are described. The single pt=conf partition is left out of the
		// model input.
		String[] modelDataPartitons = GetModelDataPartitons(modelTableName);
		OdpsInputData modelTableData = new OdpsInputData(modelTableName, modelDataPartitons);
		if(null == modelTableData || modelTableData.getRowSize() <= 0 ){
			throw new Exception(modelTableName + " does not have data!");
		}

		String modelTableJson = modelTableData.toJson();
		// The output has one column, "conclusion", typed like the model table's first column.
		String outputTableJson = getOutputTableJson(modelTableName, outputTableName, outputPartition);
		// The estimator uses the input and model data to choose the number of map instances and
		// the memory for each instance.
		DiscriminantMRResourceEstimater.DiscriminantMRResource rec = DiscriminantMRResourceEstimater.calc(
				inputTableData,
				modelTableData,
				"table");
		if(null == rec){
			throw new Exception(" DiscriminantMRResource is null!");
		}
		int instanceCount = rec.instanceCount;
		int usageMemory   = rec.usageMemory;
		String uriDiscriminantPredict = "package://odps_xlib_mrd_b/discriminant_predict_mr";

		if(null == uriDiscriminantPredict){
			throw new Exception(" XLibExecutableJobUri.uriDiscriminantPredict is null!");
		}

		// The job JSON also carries the model name, class count, feature count and raw table name,
		// copied from the model table's metadata.
		String fuxiJobJson = getFuxiJobJson(jobName, uriDiscriminantPredict, 
				taskWorkerClassName,
				instanceCount, usageMemory,
				inputTableJson, modelTableJson, outputTableJson, modelTableName, colNames,outputPartition);

		MRJson jsonMR = new MRJson(fuxiJobJson);

		// A one-element array passed to syncExec. Its first entry is put into the failure message.
		String[] calcResult = new String[1];
		// Blocks until the job ends. Any status other than SUCCESS is turned into an exception
		// naming the job.
		Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jel);
		if(Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
			throw new Exception(jobName + "@Run Failed : " + calcResult[0]);
		}
	}

	/**
	 * Looks up each feature's column class by name. A null or empty name, or a column with no
	 * type, throws, while a non-numeric column returns false. Example: features ["a","b"] with
	 * Long and String columns returns false at "b".
	 */
	private static boolean isNumber(OdpsTable inTable, String[] featureColNames) throws Exception{
		for(int i = 0; i < featureColNames.length; i++){
			if(null == featureColNames[i] || featureColNames[i].isEmpty()){				
				throw new Exception("featureColNames have null or empty!");
			}
			Class colType = inTable.getColClassByName(featureColNames[i]);
			if(null == colType){
				throw new Exception("type of " + featureColNames[i] + " is null!");
			}
			if(!(colType == Double.class || colType == Long.class)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Maps the data format reported for the table to "table", "sparse" or "dense". Any other
	 * format, or a matrix of another type, gives "".
	 */
	protected static String getTableType(String tableName) throws Exception
	{
		OdpsInputData inputData =  new OdpsInputData(tableName, true);
		if(inputData.getFormat() == OdpsDataFormat.TABLE) {
			return "table";
		}else if (inputData.getFormat() == OdpsDataFormat.MATRIX && "sparse".equals(inputData.getType())) {
			return "sparse";
		}else if (inputData.getFormat() == OdpsDataFormat.MATRIX && "dense".equals(inputData.getType())) {
			return "dense";
		}

		return "";
	}

	/**
	 * Each id must be a valid index into colTypes. The length check only compares counts. Example:
	 * colTypes [Long, String, Double] with ids [0,2] returns true, and with ids [1] returns false.
	 */
	private static boolean isNumber(Class[] colTypes, int[] featureColIds) throws Exception{
		boolean res = true;
		if(colTypes.length < featureColIds.length){
			throw new Exception("colTypes.length < featureColIds.length");
		}
		for(int i = 0; i < featureColIds.length; i++){
			if(colTypes[featureColIds[i]] == Double.class ||
					colTypes[featureColIds[i]] == Long.class
					){
				continue;
			}else{
				res = false;
				break;
			}
		}
		return res;
	}

	/**
	 * Linear, case-sensitive search that returns the first matching index, or -1 when the name is
	 * absent.
	 */
	private static int getMatchIdx(String[] colNames, String feature){
		for(int i = 0; i < colNames.length; i++){
			if(feature.equals(colNames[i])){
				return i;
			}
		}
		return -1;
	}

	// 读取输入表的特征列
	protected static int[] getFeatureColIds(DiscriminantAnalysisModelConfig modelConf, String[] colNames) throws Exception {		
		// Maps each model feature name to the index of the input column with the same name.
		// Example: features ["x2","x1"] and columns ["id","x1","x2"] give [2,1]. Any feature
		// missing from the input raises an exception.
		int[] featureColIds = null;
		if(modelConf.featuresSize <= 0){
			throw new Exception("model feature number is zero!");
		}

		// A quick count check before matching: an input with fewer columns than the model has
		// features cannot contain them all.
		if(colNames.length < modelConf.featuresSize) {
			throw new Exception("inputTableName column number less then model feature number!");
		}

		if(modelConf.featuresList == null ||
				modelConf.featuresList.length == 0){
			throw new Exception("model features is null!");	
		}
		String[] featuresList =  modelConf.featuresList;
		featureColIds = new int[modelConf.featuresSize];
		boolean isMatch = true;
		for(int i=0; i < featuresList.length; i++){
			if(getMatchIdx(colNames, featuresList[i]) != -1){ // 匹配列名与模型特征名
				featureColIds[i] = getMatchIdx(colNames, featuresList[i]);
			}else{
				isMatch = false;
				break;
			}
		}
		if(!isMatch){
			throw new Exception(" inputTableName column not contain model feature column!");
		}
		return featureColIds;
	}

	// 获取model表的分区(需要去掉conf)
	protected static String[] GetModelDataPartitons(String modelTableName) throws Exception
	{
		// Lists the model table's partitions and returns all of them except "pt=conf", in listing
		// order. There must be at least two partitions and exactly one pt=conf. Example:
		// ["pt=conf","pt=0","pt=1"] gives ["pt=0","pt=1"].
		OdpsTable ot = new OdpsTable(modelTableName);
		List<String> partitions = ot.listPartitions();
		if(partitions.size() < 2)
		{
			throw new Exception("partitions number of " + modelTableName + " is less then 1!");
		}
		// Sized for every partition except the one conf partition.
		String[] dataPartions = new String[partitions.size() -1];

		int j=0,flag=0;
		for(int i=0; i < partitions.size(); i++){
			if(null == partitions.get(i)){
				throw new Exception("partition is null!");
			}
			if(partitions.get(i).isEmpty()){
				throw new Exception("partitions have empty!");
			}
			if(partitions.get(i).equals("pt=conf")){
				flag++;
			}else{
				dataPartions[j] = partitions.get(i);
				j++;
			}
		}
		if(flag != 1){					
			throw new Exception("conf partition number of "+modelTableName + " is larger then 1!");
		}				
		return dataPartions;
	}

	/**
	 * Compares the size of a HashSet with the array length. Example: ["a","b","a"] gives a set of
	 * size 2, not 3, so it returns true. Repeated nulls also count as a duplicate.
	 */
	protected static boolean isRepeat(String[] colNames){
		Set cSet = new HashSet();
		for(int i = 0; i < colNames.length; i++){
			cSet.add(colNames[i]);
		}
		if(cSet.size() != colNames.length){
			return true;
		}
		return false;
	}

	/**
	 * Builds one map task, keyed "MapTask", inside a Fuxi job node. Its parameters carry the table
	 * JSON strings, the instance count, the input column names as a JSON array and the output
	 * partition. nClass, nFeature and RawTableName are copied from the model metadata's para map
	 * under the same keys.
	 */
	private static String getFuxiJobJson(
			String jobName,
			String executableUri,
			String taskWorkerClassName,
			int instanceCount,
			int usageMemory,			
			String inputTableJson,
			String modelTableJson,
			String outputTableJson,
			String modelTableName,
			String[] colNames,
			String outputPartition
			) 
					throws Exception
					{
		String MapTask = "MapTask";
		String FeatureNumber = "nFeature";
		String LabelNumber = "nClass";
		String ModelName="ModelName";
		String RawTableName = "RawTableName";
		String InputTableJson = "InputTableJson" ;
		String ModelTableJson = "ModelTableJson";
		String OutputTableJson = "OutputTableJson";
		String InstanceCount = "InstanceCount";
		String InputTableColNames = "InputTableColNames";
		String OutputPartition="OutputPartition";

		Gson gson = new Gson();

		// Fixed CPU request of 100 for each instance. Memory and instance count come from the
		// resource estimate.
		int usageCPU = 100;

		FuxiJobNode fjn = new FuxiJobNode();
		fjn.Name = jobName;
		FuxiTaskNode taskNode = new FuxiTaskNode();

		taskNode.ExecutableUri = executableUri;
		taskNode.Resource.CPU = usageCPU;
		taskNode.Resource.Memory = usageMemory;
		// Each task instance may be retried up to 5 times.
		taskNode.RetryTimes = 5;
		taskNode.TaskWorkerClassName = taskWorkerClassName;
		taskNode.InstanceCount =  instanceCount;

		taskNode.Parameters.put(InputTableJson, inputTableJson);
		taskNode.Parameters.put(ModelTableJson, modelTableJson);
		taskNode.Parameters.put(OutputTableJson,outputTableJson);
		taskNode.Parameters.put(InstanceCount, instanceCount);
		taskNode.Parameters.put(InputTableColNames, gson.toJson(colNames));
		taskNode.Parameters.put(OutputPartition, outputPartition);
		// The metadata must hold a model name and a para map. Otherwise the job cannot be
		// described and an exception is raised.
		XLibMetaNode xmeta = getDiscriminantModelMeta(modelTableName);
		if(null == xmeta || null == xmeta.model || null == xmeta.model.name || null == xmeta.model.para){
			throw new Exception("xmeta is null!");
		}		
		taskNode.Parameters.put(ModelName, String.valueOf(xmeta.model.name));
		taskNode.Parameters.put(LabelNumber, xmeta.model.para.get(LabelNumber));
		taskNode.Parameters.put(FeatureNumber, xmeta.model.para.get(FeatureNumber));
		taskNode.Parameters.put(RawTableName, xmeta.model.para.get(RawTableName));

		fjn.Description.Tasks.put(MapTask, taskNode);

		return XLibConstant.GSON.toJson(fjn);
					}

	// 获取鉴别分析模型文件
	protected static XLibMetaNode getDiscriminantModelMeta(String modelTableName) throws Exception {
		// 检查模型表是否存在
		if(!OdpsTable.exists(modelTableName)) {
			throw new Exception("modelTableName@" + modelTableName + " does not exist!");
		}
		// Reads the metadata JSON stored for the table and parses it into an XLibMetaNode with the
		// shared Gson instance.
		String json = XLibMeta.getXlibMeta(modelTableName);
		return XLibConstant.GSON.fromJson(json, XLibMetaNode.class);
	}

	// 生成输出表json串
	private static String getOutputTableJson(String modelTableName, String outputTableName, String outputPartition) throws Exception
	{

		// Describes a single "conclusion" column. When outputPartition is given, the description
		// targets that partition, and otherwise the whole table.
		String[] OutputTableColNames = new String[] { "conclusion" };

		if(null == modelTableName || modelTableName.isEmpty()) {
			throw new Exception("modelTableName is null!");
		}
		if(null == outputTableName || outputTableName.isEmpty()) {
			throw new Exception("outputTableName is null!");
		}
		String[] colNames = OutputTableColNames;
		// The prediction column takes the type of the model table's first column, so the
		// prediction's type follows the model table's first column.
		Class[] colTypes = new Class[] { getClassType(modelTableName) } ;

		OdpsOutputData outputTableJson = null;
		if(null==outputPartition || outputPartition.isEmpty())
			outputTableJson = new OdpsOutputData(outputTableName, colNames, colTypes);
		else
			outputTableJson = new OdpsOutputData(outputTableName, new String[]{outputPartition}, colNames, colTypes);

		if(null==outputTableJson){
			throw new Exception("outputTableJson is null!");
		}

		return outputTableJson.toJson();
	}

	// 输出outputTableColType
	protected static Class getClassType(String modelTableName) throws Exception {
		// Returns the class of the model table's first column, which getOutputTableJson uses as
		// the type of the prediction column.
		OdpsTable ot = new OdpsTable(modelTableName);
		return ot.getTypes()[0];
	}

	/**
	 * Checks only that the three names are non-null and non-empty. Whether the tables exist is
	 * checked elsewhere.
	 */
	protected static void checkParam(
			String inputTableName, 
			String modelTableName,
			String outputTableName 
			) throws Exception {
		// 参数验证
		if(null == inputTableName || inputTableName.isEmpty()) {
			throw new Exception("inputTableName is null!");
		}
		if(null == modelTableName || modelTableName.isEmpty()) {
			throw new Exception("modelTableName is null!");
		}
		if(null == outputTableName || outputTableName.isEmpty()) {
			throw new Exception("outputTableName is null!");
		}
	}
}

/*
 * Trains, applies and exports random forest classifiers stored in ODPS tables. Every training
 * overload ends in the index-based core train, which checks the columns and settings, writes the
 * tree count and label type into the output table's metadata, and runs one synchronous MapReduce
 * job that writes each tree into its own partition. predict reads that metadata back to type its
 * output columns and to size its job. exportModel reads each tree partition in order and writes
 * rule text to a local file. The meta helpers parse, check and rewrite the same JSON metadata.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.classification.randomforest.Node;
import com.aliyun.odps.xlib.classification.randomforest.NodeFormater;
import com.aliyun.odps.xlib.classification.randomforest.NodeReader;
import com.aliyun.odps.xlib.classification.randomforest.Utils;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.TypeConvert;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.dataproc.DataTools;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.TableUtil;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.aliyun.odps.xlib.util.XUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class RandomForest {
	/**
	 * Upper bound on input rows that predict accepts before it builds any job.
	 */
	final static long MAXPREDICTROW = 100000000000L;

	/**
	 * Convenience overload that forwards to the core train with no input or validation partitions,
	 * so whole tables are read.
	 */
	public static RandomForestModel train(String inputTableName,
			String featureColIndexes, String isContinuous,
			int labelIndex, int weightIndex, String outputTableName,
			int treeNum, String templateTableName, String validateTableName, String algorithmTypes, int RandomColNum,
			int minNumObj, double minNumPer, int maxTreeDeep, int missingType,
			int maxRecordSize, JobEventListener jel) throws Exception {
		return train(inputTableName, null, featureColIndexes, isContinuous,
				labelIndex, weightIndex, outputTableName,
				treeNum, templateTableName, validateTableName, null, algorithmTypes, RandomColNum,
				minNumObj, minNumPer, maxTreeDeep, missingType,
				maxRecordSize, jel);
	}

	public static RandomForestModel train(String inputTableName, String outputTableName, int treenum) throws Exception {
		return train(inputTableName, outputTableName, treenum, null,null);
	}
	
	/**
	 * Derives every setting from the table layout: the last column is the label and all earlier
	 * columns are features, with Double columns marked continuous (1) and all others discrete (0).
	 * Every optional numeric setting is passed as -1, the sentinel the core train treats as unset.
	 */
	public static RandomForestModel train(String inputTableName, String outputTableName, int treenum, String templateTable, String validateTable) throws Exception {


		OdpsTable A = new OdpsTable(inputTableName);

		String attTypes = "";
		String featureIndx = "";
		Class[] type = A.getTypes();
		// Stops one short of the last column so the label is neither a feature nor given a type
		// flag; for a table of columns (Double, String, Long) this yields featureIndx "0,1" and
		// attTypes "1,0".
		for (int j = 0; j < type.length - 1; j++) {
			if (j == 0) {
				attTypes += "";
				featureIndx += "";
			} else {
				attTypes += ",";
				featureIndx += ",";
			}

			featureIndx += j;

			if (type[j].equals(Double.class)) {
				attTypes += "1";
			} else {
				attTypes += "0";
			}
		}

		int realClassIndex = type.length - 1;
		int minNumObj = -1;
		double minNumPer = -1;
		
		// Splits the trees into three ascending start points, the same default the core train
		// uses; treenum 10 gives s = 3 and "0,3,6".
		int s = treenum / 3;
		String AlgorithmTypes = "" ;
		AlgorithmTypes =  "0,"+ s + ","+ 2*s;
		
		return train(inputTableName, featureIndx, attTypes, realClassIndex, -1,
				outputTableName, treenum, templateTable,validateTable, AlgorithmTypes, -1, minNumObj, minNumPer, -1, -1, -1, null);

	}

	/**
	 * Core training entry. It validates arguments, resolves the input, template and validation
	 * tables, records model metadata on the output table, sizes the job from row and column
	 * counts, and blocks until the MapReduce job ends. A value of -1 for minNumObj, minNumPer,
	 * maxTreeDeep, missingType, maxRecordSize or randomColNum means unset and skips that
	 * parameter's range check.
	 */
	public static RandomForestModel train(String inputTableName,
			String[] inputPartitions, String featureColIndexes,
			String isContinuous, int labelIndex, int weightIndex,
			String outputTableName, int treenum,
			String templateTableName, String validateTableName, String[] validatePartitions, String algorithmTypes, int randomColNum,
			int minNumObj, double minNumPer, int maxTreeDeep, int missingType,
			int maxRecordSize, JobEventListener jel) throws Exception {

		if (inputTableName == null || inputTableName.isEmpty()
				|| featureColIndexes == null || featureColIndexes.isEmpty()
				|| isContinuous == null || isContinuous.isEmpty()) {
			throw new Exception(
					"Parameter should have input table name, selected features and that features is continuous or not.");
		}
		
		if((minNumObj != -1) && (minNumObj<0) ){
			throw new Exception("minNumObj " + minNumObj + " is less than 0 !");
		}
		
		if((minNumPer != -1) && (minNumPer<0 || minNumPer>1)) {
			throw new Exception("minNumPer " + minNumPer +" is out of bound![0,1]");
		}
		
		if((maxTreeDeep != -1) && (maxTreeDeep<=0)) {
			throw new Exception("maxTreeDeep" + maxTreeDeep + " is less than 0!");
		}
		
		if((missingType != -1) && (missingType<=0)) {
			throw new Exception("missingType " + missingType +" is out of bound!(1,2,3,4) !");
		}
		
		// maxRecordSize must be -1 or lie in (0, 1000000]; -1 later becomes 100000.
		if((maxRecordSize <= 0 && maxRecordSize!=-1) || (maxRecordSize > 1000000) ){
			throw new Exception("max Record is out of bound(0,1000000]");
		}
		
		if(treenum<=0 || treenum>1000) {
			throw new Exception("treenum is less than 0 or greater than 1000 !");
		}
		
		// Any non-empty value must be exactly three comma-separated integers in non-decreasing
		// order, e.g. "0,3,6"; a non-numeric part makes Integer.parseInt throw. A null value is
		// filled with the default further down.
		if(algorithmTypes != null && !algorithmTypes.isEmpty()) {
			String[] algorithmTypesVec = algorithmTypes.split(",");
			if(algorithmTypesVec.length != 3){
				throw new Exception("algorithmTypesVec must be 3 ascending order integer number splitted by comma!");
				}
			int s1 = Integer.parseInt(algorithmTypesVec[0]);
			int s2 = Integer.parseInt(algorithmTypesVec[1]);
			int s3 = Integer.parseInt(algorithmTypesVec[2]);
			
			if(s1>s2 || s2>s3) {
				throw new Exception("algorithmTypesVec must be 3 ascending order integer number splitted by comma!");				}
		}
		
		boolean isTemplate = false;
		boolean isValidate = false;
		boolean isWeight = false;

		if (templateTableName != null && templateTableName.length()> 0) {
			isTemplate = true;
		}

		if (validateTableName != null && validateTableName.length()> 0)  {
			isValidate = true;
		}

		if (weightIndex != -1) {
			isWeight = true;
		}
		
		String[] featuresIdxArray = featureColIndexes.split(",");
		String[] isContinuousArray = isContinuous.split(",");
		// Each feature index needs its own 0/1 continuity flag at the same position.
		if (featuresIdxArray.length != isContinuousArray.length) {
			throw new Exception(
					"featuresIdx and isContinuous are not the same length!");
		}
		
		OdpsTable tableAMeta = new OdpsTable(inputTableName);
		
		int allFields = tableAMeta.getColNum();

		List<Integer> inputList = new ArrayList<Integer>();

		for (int i = 0; i < featuresIdxArray.length; ++i) {
			inputList.add(Integer.parseInt(featuresIdxArray[i]));
		}

		// Builds the column order the job reads: features first, then the label, then the weight
		// if present, so the label sits at position featuresIdxArray.length.
		inputList.add(labelIndex);
		
		if (isWeight) {
			inputList.add(weightIndex);
		}

		// The bound check reads only the first and last entries and the duplicate check compares
		// neighbours, so both rely on this array being ascending; together they reject indexes
		// outside the table and a label or weight that repeats a feature.
		Integer[] inputSortIndex = Utils.sortByIndex(inputList, true);
		
		if (inputSortIndex[0] < 0 || inputSortIndex[(inputSortIndex.length - 1)] >= allFields) {
			throw new Exception("featuresIdx or labelsIdx  is out of Bound!");
		}

		for (int i = 0; i < inputSortIndex.length - 1; ++i) {
			if (inputSortIndex[i].intValue() == inputSortIndex[i + 1].intValue()) {
				throw new Exception(
						"invalid parameters: featuresIdx has duplicate or labelsIdx is in featuresIdx!");
			}
		}

		int[] inputSelectedColIndex = new int[inputList.size()];

		for (int i = 0; i < inputList.size(); ++i) {
			inputSelectedColIndex[i] = inputList.get(i);
		}
		
		
		// The label is always flagged discrete, so the continuity list lines up one-to-one with
		// colNames, which covers the features plus the label but not the weight.
		String attTypes = isContinuous + ",0";
		
		int classIndex = featuresIdxArray.length;
		int realSelectTrainField = classIndex;
		
		String colNames = "";
		for(int i =0; i<=classIndex; i++) {
			if(i != 0) {
				colNames += ",";
			}
			colNames += tableAMeta.getColNames()[inputSelectedColIndex[i]];
		}
		
		String[] s =colNames.split(",");
		String[] t =attTypes.split(",");
		if(s.length != t.length) {
			throw new Exception("error: colNames" + s.length+" :attTypes"+"" + t.length);
		}
		for(int i =0;i<t.length;i++) {
			if(t[i].equalsIgnoreCase("0") == false && t[i].equalsIgnoreCase("1") == false) {
				throw new Exception("error: attType must be 0 or 1 !");
			}
			// A continuous flag is only accepted on Double or Long columns; the label's "0" flag
			// means its type is never checked here.
			if(t[i].equalsIgnoreCase("1")) {
				if(tableAMeta.types[inputSelectedColIndex[i]] != Double.class && tableAMeta.types[inputSelectedColIndex[i]] != Long.class) {
					throw new Exception("only double or bigint can be continuous in featuresIdx");
				}
			}
		}
		
		if(isWeight && (tableAMeta.types[weightIndex] != Double.class && tableAMeta.types[weightIndex] != Long.class) ) {
			throw new Exception("realWeight should be double or bigint");
		}
		
		// default: log2 of the number of training features, at least 1
		if(randomColNum < 0) {
			// Example: 10 features give log2(10) = 3.32, truncated to 3; a single feature gives 0,
			// raised to 1.
			randomColNum =(int) (Math.log(realSelectTrainField)/Math.log(2));
			if(randomColNum == 0) {
				randomColNum = 1;
			}
		}
		
		// An explicit randomColNum must not exceed the number of features, and 0 is rejected just
		// below.
		if(randomColNum > realSelectTrainField) {
			throw new Exception("RandomColNum is out of range");
		}
		
		if(randomColNum<=0 ) {
			throw new Exception("Random column number must be greater than 0.");
		}
		
		OdpsInputData tableAJson = new OdpsInputData(inputTableName, inputPartitions,
				inputSelectedColIndex);
		
		if (tableAJson.getRowSize() == 0){
			throw new Exception(
					"input table is empty");
		}
		
		// The input reader must report the dense layout; any other layout stops training.
		if (tableAJson.getType().compareTo("dense") != 0) {
			throw new Exception(
					"only work for dense !");
		}
		
		OdpsInputData templateTableJson = null;
		// A template must carry random forest metadata naming a raw table and must itself be a
		// non-empty dense table.
		if(isTemplate) {

			String json = XLibMeta.getXlibMeta(templateTableName);
			XLibMetaNode xmeta = XLibConstant.GSON.fromJson(json, XLibMetaNode.class);
			if(xmeta == null)
				throw new Exception("" + templateTableName + " is not randomforest template");

			if(xmeta.model.name != XLibMetaModelNode.ModelName.rf)
				throw new Exception("" + templateTableName + " is not randomforest template");

			String rawTableName = xmeta.model.para.get("rawTableName");

			if(rawTableName == null || rawTableName.isEmpty()) {
				throw new Exception("" + templateTableName + " is not randomforest template");
			}

			templateTableJson = new OdpsInputData(templateTableName);
			
			if(templateTableJson.getRowSize() ==0) {
				throw new Exception("template table is empty");
			}
			
			if (templateTableJson.getType().compareTo("dense") != 0) {
				throw new Exception(
						"only work for dense !");
			}
		}

		OdpsInputData validateTableJson = null;
		int[] selectedColIndexForValidate = new int[s.length];
		// Maps each training column name to its index in the validation table, requiring the same
		// name and type, so selectedColIndexForValidate lists validation columns in training
		// column order (features, then label).
		if(isValidate) {
			OdpsTable validateTableMeta = new OdpsTable(validateTableName);
			HashMap<String, Integer> hs = new  HashMap<String, Integer>(); 
			for(int i =0;i<validateTableMeta.getColNum();i++) {
				hs.put(validateTableMeta.getColNames()[i], i);
			}
			
			for(int i =0;i<s.length;i++) {
				Integer in = hs.get(s[i]);
				if(hs.get(s[i])==null ) {
					throw new  Exception("train table and validate table must have the same fields. but Validate Table has not field " + s[i] + "! ");
				}
				if(validateTableMeta.getColTypeByName(s[i]).compareTo(tableAMeta.getColTypeByName(s[i]))!=0) {
					throw new  Exception("train table and validate table must have the same field types. but Train Table has field "+s[i]+" [" + tableAMeta.getColTypeByName(s[i])+"]"+", "+"Validate table field is "+ s[i]+" ["+ validateTableMeta.getColTypeByName(s[i])+"]! ");
				}

				selectedColIndexForValidate[i] = in;
			}

			validateTableJson = new OdpsInputData(validateTableName, validatePartitions,
					selectedColIndexForValidate);
			
			if(validateTableJson.getRowSize()==0) {
				throw new Exception("validate table is emtpy！");
			}
			
			if (validateTableJson.getType().compareTo("dense") != 0) {
				throw new Exception(
						"only work for dense !");
			}
		}
		
		// one output partition per tree: p=000000, p=000001, ...
		String [] partions = new String[treenum];
		String partitonNamePre = "p";
		
		for(int i =0;i<treenum;i++) {
			partions[i] = partitonNamePre + "="+XUtil.formatInt(i, 6)+"";
		}
		
		// The output table is described with one partition per tree and the node table schema from
		// Utils.
		OdpsOutputData tableOutJson = new OdpsOutputData(outputTableName,
				partions, Utils.nodeTableColName,  Utils.nodeTableType);
		
		XLibMetaNode xmeta = null;
		
		// The label column's type string is stored as "type" with "treenum"; predict requires both
		// and uses "type" to type its prediction column.
		String type= tableAMeta.getColTypeByName(tableAMeta.getColNames()[labelIndex]);
		XLibMetaNode  tmp = new XLibMetaNode();
		xmeta = tmp;
		
		xmeta.model = new XLibMetaModelNode();
		xmeta.model.para.put("treenum", Integer.toString(treenum));
		xmeta.model.para.put("type", type);
		
		String json = XLibConstant.GSON.toJson(xmeta);
		// Metadata is written before the job runs, so a failed job still leaves it on the output
		// table.
		XLibMeta.setXlibMeta(outputTableName, json);
		
		if(maxRecordSize == -1) {
			maxRecordSize = 100000;
		}

		// Only null gets the default; treenum 9 gives "0,3,6".
		if(algorithmTypes == null ) {
			int s1 = treenum/3;
			algorithmTypes = "0,"+ s1 + ","+ 2*s1;
			}
		
		// sampling ratio of input rows per tree
		double factor = (0.0 + maxRecordSize) / Double.parseDouble(tableAJson.getRowSize() + "");
		
		if(factor>1) {
			factor = 1;
		}
		
		if(factor<=0) {
			throw new Exception("factor is less than 0!");
		}
		
		// Trees are grouped in hundreds: 100 trees give 1 group, 250 give ceil(2.5) = 3.
		int groupCount = 1;
		if (treenum > 100) {
			groupCount = (int)Math.ceil(treenum / 100.0);
		}
		
		// Estimated bytes as rows × columns × 8 × trees per group × factor. Example: 1,000,000
		// rows, 10 columns, 250 trees, 3 groups, factor 0.1: 8e7 × 250 / 3 = 6.67e9, times 0.1 =
		// 6.67e8, which beats outputsize 8e7 and drives the instance estimate.
		long inputsize = (long)(tableAJson.getRowSize() * tableAJson.getColSize() * 8L * treenum / groupCount * factor);
		long outputsize= tableAJson.getRowSize() *tableAJson.getColSize()*8L;
		long size = inputsize>outputsize? inputsize: outputsize;
		
		int mapInstanceNum = groupCount * ResourceEstimator.getInstanceNum(
				size, false);
		// The map instance count is scaled by group count and then capped at 20000.
		mapInstanceNum = mapInstanceNum > 20000 ? 20000 : mapInstanceNum;
		
		
		// hm carries the sampling settings (factor, tree count, groups) and hr the tree-building
		// settings; both go to the job builder together.
		HashMap hm = new HashMap();
		hm.put("InputTable", tableAJson.toJson());
		hm.put("OutputTable1", tableOutJson.toJson());
		hm.put("randomFactor", factor);
		hm.put("K", treenum);
		hm.put("groupCount", groupCount);
		
		HashMap hr = new HashMap();
		hr.put("InputTable", tableAJson.toJson());
		hr.put("AttNames", colNames);
		hr.put("OutputTable1", tableOutJson.toJson());
		if(isTemplate) {
			hr.put("isUseTemplate", "1");
			hr.put("TemplateTable", templateTableJson.toJson());
		}
		
		if(isValidate) {
			hr.put("ValidationTable", validateTableJson.toJson());
		}
		
		hr.put("randomFactor", factor);
		// Optional settings are only added when set, so the -1 sentinels never reach the job.
		if(minNumObj >= 0)
			hr.put("MinNumObj",  minNumObj);
		if( minNumPer>=0 && minNumPer<=1 ) {
			hr.put("MinNumPer", minNumPer);
		}
		if(maxTreeDeep >= 0) {
			hr.put("MaxTreeDeep", maxTreeDeep);
		}
		if(missingType>0) {
			hr.put("MissingType", missingType);
		}
		hr.put("AttTypes", attTypes);
		
		hr.put("ClassIndex", Integer.toString(classIndex));
		hr.put("AlgorithmTypes", algorithmTypes);
		hr.put("RandomColNum", randomColNum);
		
		String jobName="";
		if(isTemplate){
			jobName="randomForestTrain_withTemplate";
		} else {
			jobName="randomForestTrain";
		}

		if(weightIndex!= -1)
		{
			hr.put("hasWeight", "true");
		}

		if(jel != null) {
			// Reports the expected task count as the map instances plus one per tree, matching the
			// treenum handed to the job builder.
			jel.setInstanceNum(mapInstanceNum + treenum);
		}
		
		String[] calcResult = new String[1];
		MRJson jsonMR = MRJsonBuilder.getRandomForestTrainJson(
				jobName,
				"package://odps_xlib_mr_matrix/mr_decision_tree",
				mapInstanceNum, treenum, hm, hr);
		// Blocks until the job ends; on failure the reason text comes back in calcResult[0].
		Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jel);
		if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception("RandomForest train failed! Reason:"
					+ calcResult[0]);
		} else {
			return new RandomForestModel(outputTableName);
		}
	}

	
	/**
	 * Parses the table's metadata JSON and returns it only when its model name is rf.
	 */
	public static  XLibMetaNode getRandomForestModelMeta(String modelTable) throws Exception {
		String json = XLibMeta.getXlibMeta(modelTable);
		XLibMetaNode xmeta = XLibConstant.GSON.fromJson(json, XLibMetaNode.class);
		if(xmeta.model.name != XLibMetaModelNode.ModelName.rf)
			throw new Exception("" + modelTable + " is not randomforest model");

		return  xmeta;
	}
	
	/**
	 * Read-modify-write of one metadata parameter: it loads the JSON, checks the model is rf, sets
	 * key to value (replacing any earlier value) and stores the whole document back.
	 */
	public static  XLibMetaNode addRandomForestModelMeta(String modelTable, String key, String value) throws Exception {
		String json = XLibMeta.getXlibMeta(modelTable);
		XLibMetaNode xmeta = XLibConstant.GSON.fromJson(json, XLibMetaNode.class);
		if(xmeta.model.name != XLibMetaModelNode.ModelName.rf)
			throw new Exception("" + modelTable + " is not randomforest model");

		xmeta.model.para.put(key, value);
		String json1 = XLibConstant.GSON.toJson(xmeta);
		XLibMeta.setXlibMeta(modelTable, json1);

		return  xmeta;
	}
	
	/**
	 * Same as the single-key version, pairing keys[i] with values[i]; a values array shorter than
	 * keys throws ArrayIndexOutOfBoundsException partway through, after earlier pairs were set in
	 * memory but before anything is stored.
	 */
	public static  XLibMetaNode addRandomForestModelMeta(String modelTable, String[] keys, String[] values) throws Exception {
		String json = XLibMeta.getXlibMeta(modelTable);
		XLibMetaNode xmeta = XLibConstant.GSON.fromJson(json, XLibMetaNode.class);
		if(xmeta.model.name != XLibMetaModelNode.ModelName.rf)
			throw new Exception("" + modelTable + " is not randomforest model");

		for(int i= 0;i<keys.length;i++) {
			xmeta.model.para.put(keys[i], values[i]);
		}
		
		String json1 = XLibConstant.GSON.toJson(xmeta);
		XLibMeta.setXlibMeta(modelTable, json1);

		return  xmeta;
	}
	
	/**
	 * Name-based overload: resolves feature, label and weight column names to indexes, turns the
	 * boolean flags into the "1"/"0" string, and delegates to the core train.
	 */
	public static RandomForestModel train(String inputTableName,
			String[] inputPartitions, String[] featuresColNames,
			boolean[] isFeaturesContinuous, String labelColName, String weightColName,
			String modelTableName, int treeNum, String templateTableName,
			String validateTableName, String[] validatePartitions,
			int[] algorithmTypes, int randomColNum, int minNumObj, double minNumPer,
			int maxTreeDeep, int missingType, int maxRecordSize,
			JobEventListener jel) throws Exception {
		
		OdpsTable inputTableMeta = new OdpsTable(inputTableName);
		int[] featureColIndexes = TableUtil.getSelectedColsIndex(
				inputTableMeta, featuresColNames);
		String featureColStr = "";
		for (int i = 0; i < featureColIndexes.length; i++) {
			if (i == 0) {
				featureColStr += (String.valueOf(featureColIndexes[i]));
			} else {
				featureColStr += ("," + String.valueOf(featureColIndexes[i]));
			}
		}
		String isFeaturesContinuousStr = "";
		for (int i = 0; i < isFeaturesContinuous.length; i++) {
			if (i == 0) {
				isFeaturesContinuousStr += (String
						.valueOf(isFeaturesContinuous[i] ? 1 : 0));
			} else {
				isFeaturesContinuousStr += ("," + String
						.valueOf(isFeaturesContinuous[i] ? 1 : 0));
			}
		}
		int[] labelIndexArray = TableUtil.getSelectedColsIndex(
				inputTableMeta, new String[] { labelColName });
		int weightIndex = -1;
		if (weightColName != null && !weightColName.isEmpty()) {
			int[] weightIndexArray = TableUtil.getSelectedColsIndex(
					inputTableMeta, new String[] { weightColName });
			weightIndex = weightIndexArray[0];
		}
		String algorithmTypesStr = null;
		// Two given values become the second and third start points with the first fixed at 0,
		// e.g. {3, 6} becomes "0,3,6"; null leaves the core train to fill the default.
		if(algorithmTypes != null && algorithmTypes.length != 2){
			throw new Exception("AlgorithmTypes length should be 2.");
		}
		if(algorithmTypes != null){
			algorithmTypesStr = "0";
			algorithmTypesStr += (",");
			algorithmTypesStr += (String.valueOf(algorithmTypes[0]));
			algorithmTypesStr += (",");
			algorithmTypesStr += (String.valueOf(algorithmTypes[1]));
		}

		return train(inputTableName, inputPartitions, featureColStr,
							 isFeaturesContinuousStr, labelIndexArray[0], weightIndex,
							 modelTableName, treeNum, templateTableName, validateTableName,
							 validatePartitions, algorithmTypesStr, randomColNum, minNumObj,
							 minNumPer, maxTreeDeep, missingType, maxRecordSize, jel);
		
	}

	/**
	 * Applies a trained model to an input table. A non-empty labelValueToPredict adds a
	 * probability column next to the predicted label. With append columns, predictions go to a
	 * temporary table that is then joined with the chosen input columns into the requested output
	 * table and dropped.
	 */
	public static void predict(String inputTableName, String[] partitions,
			String[] appendColNames, RandomForestModel model,
			String outputTableName, String outputPartition, boolean isBin, 
			String labelValueToPredict, JobEventListener jel)
			throws Exception {
		
		if (inputTableName == null || inputTableName.isEmpty()
				|| outputTableName == null || outputTableName.isEmpty()
				|| model.getModelTableName() == null
				|| model.getModelTableName().isEmpty()) {
			throw new Exception(
					"Input table, output table or model table is empty!");
		}
		
		String LABELCOLNAME = "conclusion";
		String PROBABILITYCOLNAME = "probability";
		boolean isRoc = false;
		if(labelValueToPredict != null && labelValueToPredict.isEmpty()==false
				) {
			isRoc = true;
		}

		String predictOutputTableOld = null;

		OdpsTable tableAMeta = new OdpsTable(inputTableName);
		tableAMeta.getColNames();
		try {

			// Append columns must exist in the input and must not clash with the prediction column
			// names. Together with the one or two prediction columns they must fit in 1024
			// columns.
			if (appendColNames != null && appendColNames.length != 0) {
				if (!TableUtil.isTableContainCols(tableAMeta, appendColNames)) {
					throw new Exception("Appended columns is not in input table.");
				}
				if (TableUtil.isStrArrayContainStr(appendColNames, LABELCOLNAME) 
						|| TableUtil.isStrArrayContainStr(appendColNames, PROBABILITYCOLNAME)) {
					throw new Exception(
							"Appended column name conflicts with prediction column name. Prediction column name is " +
							LABELCOLNAME + " or " + PROBABILITYCOLNAME + ".");
				}
				
				if((isRoc && appendColNames.length+2 > 1024) || (!isRoc && appendColNames.length+1 > 1024) ){
					throw new Exception("The number of appended column is out of max column limit.");
				}
				// Keeps the requested output name and swaps in a temporary table for the job, so
				// the final table is only written by the append step.
				predictOutputTableOld = outputTableName;
				outputTableName = XLibSession.getTempTableName();
			}

			String json = XLibMeta.getXlibMeta(model.getModelTableName());

			XLibMetaNode xmeta = XLibConstant.GSON.fromJson(json, XLibMetaNode.class);
			if(xmeta.model.name != XLibMetaModelNode.ModelName.rf)
				throw new Exception("" + model.getModelTableName() + " is not randomforest model");

			// Both metadata entries written at training time are required; a missing or
			// non-positive tree count stops prediction.
			String type= xmeta.model.para.get("type");
			if(type == null || type.isEmpty()) {
				throw new Exception("" + model.getModelTableName()+"is not complete !");
			}

			String treeNumStr= xmeta.model.para.get("treenum");
			if(treeNumStr == null || treeNumStr.isEmpty()) {
				throw new Exception("" + model.getModelTableName()+"is not complete !");
			}
			int treeNum = Integer.parseInt(treeNumStr);
			if(treeNum <= 0) {
				throw  new Exception("" + model.getModelTableName() +"has been destroyed!" + " " + "treeNumStr" + treeNumStr);
			}

			OdpsInputData inputTableJson = new OdpsInputData(inputTableName, partitions);
			OdpsInputData modelTableJson = new OdpsInputData(model.getModelTableName());
			if(inputTableJson.getRowSize() > MAXPREDICTROW) {
				throw new Exception("The number of input table rows exceeds the scale.");
			}
			// Names of the columns the input reader selected, joined by commas and passed to the
			// map side as AttNames.
			int[] selCol1 = inputTableJson.getSelectedColsIndex();
			String colNames ="";
			for(int i=0;i<selCol1.length;i++) {
				if( i == 0){
					colNames += tableAMeta.getColNames()[selCol1[i]];
				} else {
					colNames += "," + tableAMeta.getColNames()[selCol1[i]];
				}
			}

			OdpsOutputData outputTableJson = null;
			String[] outColNames = null;
			// The predicted label column takes the type stored in the model metadata and the
			// probability column is Double. An output partition is only attached here when no
			// columns are appended; otherwise the append step receives it.
			if (appendColNames != null && appendColNames.length != 0) {
				if (isRoc) {
					outColNames = new String[] { LABELCOLNAME, PROBABILITYCOLNAME };
					outputTableJson = new OdpsOutputData(
							outputTableName, outColNames, new Class[]{TypeConvert.stringToClass(type), Double.class});
				} else {
					outColNames = new String[] { LABELCOLNAME};
					outputTableJson = new OdpsOutputData(
							outputTableName, outColNames, new Class[]{TypeConvert.stringToClass(type)});
				}
			} else {
				if (isRoc) {
					outColNames = new String[] { LABELCOLNAME, PROBABILITYCOLNAME };
					if(outputPartition == null || outputPartition.trim().isEmpty() ){
						outputTableJson = new OdpsOutputData(
								outputTableName, outColNames, new Class[]{TypeConvert.stringToClass(type), Double.class});
					} else {
						outputPartition = outputPartition.trim();
						outputTableJson = new OdpsOutputData(
								outputTableName, new String[]{outputPartition}, outColNames, new Class[]{TypeConvert.stringToClass(type), Double.class});
					}				
				} else {
					outColNames = new String[] {LABELCOLNAME };
					if(outputPartition == null || outputPartition.trim().isEmpty() ){
						outputTableJson = new OdpsOutputData(
								outputTableName, outColNames, new Class[]{TypeConvert.stringToClass(type)});
					} else {
						outputPartition = outputPartition.trim();
						outputTableJson = new OdpsOutputData(
								outputTableName, new String[]{outputPartition}, outColNames, new Class[]{TypeConvert.stringToClass(type)});
					}
				}
			}
			
			
			long size = inputTableJson.getRowSize() * inputTableJson.getColSize()*8L;
	        // Instance estimate from rows × columns × 8 bytes, divided by 8 and rounded up to get
	        // the number of row groups.
	        int groupNum = (int)Math.ceil((double)ResourceEstimator.getInstanceNum(size, false)/8) ;
	        int k = treeNum;

	        if(groupNum<=0 || k <= 0) {
	        	throw new Exception("internal error! groupNum must be greater than 0, and k must be greater than 0!");
	        }

	        // each group runs one mapper per tree; cap the total at 20000
	        int mapInstanceNum = k * groupNum;
	        // When over the cap, the total is cut to the largest multiple of k not above 20000 so
	        // every group keeps k mappers. Example: k = 300, groupNum 100 gives 30000, cut to 66 ×
	        // 300 = 19800, so groupNum becomes 66.
	        mapInstanceNum = mapInstanceNum > 20000 ? 20000 / k * k : mapInstanceNum;
	        groupNum = mapInstanceNum / k;

	        int oneGroupReducerNum = k;
	        // Uses k reducers per group unless k exceeds the rows per group. Example: 1000 rows, 2
	        // groups, k = 600: 600 > 500, so ceil(1000 / 2 / 10) = 50 reducers per group and 100
	        // in total.
	        if(oneGroupReducerNum > inputTableJson.getRowSize() / groupNum) {
	        	oneGroupReducerNum = (int)Math.ceil((double)inputTableJson.getRowSize() / groupNum /10.0);
	        }
	        
	        int reduceInstanceNum = oneGroupReducerNum * groupNum;

			HashMap hm = new HashMap();
			hm.put("InputTable", inputTableJson.toJson());
			hm.put("ModelTable1",modelTableJson.toJson());
			hm.put("AttNames",colNames);
			hm.put("InstanceNum",mapInstanceNum);
			hm.put("k",k);
			hm.put("OneGroupReducerNum",oneGroupReducerNum);
			hm.put("ReducerNum",reduceInstanceNum);
			hm.put("TreeNum",treeNum);
			hm.put("OutType",type);
			hm.put("IsBin",String.valueOf(isBin));
			hm.put("IsRoc",String.valueOf(isRoc));

			HashMap hr = new HashMap();
			hr.put("OutTable",outputTableJson.toJson());
			if( (appendColNames == null || appendColNames.length == 0) && outputPartition != null&& !outputPartition.isEmpty()) {
				hr.put("OutTablePartition", outputPartition);
				
			}
			hr.put("TreeNum",treeNum);
			hr.put("OutType",type);
			hr.put("IsBin",String.valueOf(isBin));
			hr.put("IsRoc",String.valueOf(isRoc));
			hr.put("TrueType",labelValueToPredict);

			String jobName = "xlib_decision_tree_prediction";
			MRJson jsonMR = MRJsonBuilder.getRandomForestPredictMRJson(jobName,
					"package://odps_xlib_mr_matrix/mr_decision_tree", mapInstanceNum, reduceInstanceNum, hm, hr);

			String[] inputTablenames = new String[] { inputTableName,
					model.getModelTableName() };

			if (jel != null) {
				jel.setInstanceNum(mapInstanceNum + reduceInstanceNum);
			}

			String[] calcResult = new String[1];
			Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR,
					calcResult, jel);
			boolean isSuccess = (result.getStatus() == Instance.TaskStatus.Status.SUCCESS);
			if (!isSuccess) {
				throw new Exception(" " + calcResult[0]);
			}

			// Joins the requested input columns (read from the same partitions) with the
			// prediction columns of the temporary table into the requested output table and
			// partition, then drops the temporary table.
			if (appendColNames != null && appendColNames.length != 0) {
				String[] appendInputTables = new String[] { inputTableName , outputTableName};
				List<String[]> allAppendNames = new ArrayList<String[]>();
				allAppendNames.add(appendColNames);
				allAppendNames.add(outColNames);

				List<String[]> inputPartitionsList = new ArrayList<String[]>();
				inputPartitionsList.add(partitions);
				inputPartitionsList.add(null);
				DataTools.appendColumns(appendInputTables,
						allAppendNames, inputPartitionsList, false,
						predictOutputTableOld, outputPartition, jel);
				OdpsTable.dropTempTable(outputTableName);
			}
		} catch (Exception ex) {
			// On any failure after the swap, the temporary prediction table is dropped before the
			// exception is rethrown.
			if (appendColNames != null && appendColNames.length != 0) {
				if (predictOutputTableOld != null) {
					OdpsTable.dropTempTable(outputTableName);
				}
			}
			throw ex;
		}
	}
	
	public static boolean isRandomForestModel(String tableName) throws Exception {
		XLibMetaNode xmeta = Utils.getXlibMeta(tableName);
		return Utils.isRandomForestModel(xmeta);
	}
	
	/**
	 * Wraps the table as a model only when its metadata marks it as a random forest model.
	 */
	public static RandomForestModel loadModel(String tableName) throws Exception{
		if(isRandomForestModel(tableName)) {
			return new RandomForestModel(tableName);
			
		} else {
			throw new Exception("model must be  randomForest model");
		}
	}
	
	/**
	 * Writes every tree of a model as rules to a local file. config[0] picks java or sql syntax.
	 * config[1] picks label or prop output, and prop takes the good value from config[2]. The next
	 * entry, if "true", selects VFS output, optionally followed by a numeric topN; anything else
	 * selects DFS. Example: {"sql", "prop", "1", "true", "10"}.
	 */
	public static void exportModel(RandomForestModel rfm, String outputFilePath, String[] config) throws Exception {

		if(rfm == null) {
			throw new Exception("RandomForestModel should not be null");
		}
		
		if(outputFilePath==null || outputFilePath.isEmpty()) {
			throw new Exception("outputFilePath should not be empty");
		}
		
		if(config==null||config.length<2) {
			throw new Exception("config is required. at least 2 para in config");
		}

		int index = 0;
		NodeFormater.NodeFormatHelper nf = new NodeFormater.NodeFormatHelper();
		if("java".compareToIgnoreCase(config[index]) == 0){
			nf.syntaxFormat = NodeFormater.NodeFormatHelper.SyntaxFormat.JAVA;
		} else if("sql".compareToIgnoreCase(config[index]) == 0){
			nf.syntaxFormat = NodeFormater.NodeFormatHelper.SyntaxFormat.SQL;
		} else {
			throw new Exception("syntax format should be java or sql");
		}
		
		index++;
		if("label".compareToIgnoreCase(config[index]) == 0){
			nf.labelFormat = NodeFormater.NodeFormatHelper.LabelFormat.LABEL;
		} else if("prop".compareToIgnoreCase(config[index]) == 0) {
			nf.labelFormat = NodeFormater.NodeFormatHelper.LabelFormat.PROBABILITY;
			if(config.length<3){
				throw new Exception("label format is prop. should input goodValue");
			}
			nf.goodValue = config[++index];
		} else {
			throw new Exception("syntax format should be java or sql");
		}
		
		index++;
		if(config.length> index && "true".compareToIgnoreCase(config[index]) == 0){
			nf.outputFormat = NodeFormater.NodeFormatHelper.OutputFormat.VFS;
			
			index++;
			if(config.length>index) {
				try{
					nf.topN = Double.parseDouble(config[index]);
				} catch(NumberFormatException e) {
					throw new Exception("TopN should be number");
				}
			}
		}else {
			nf.outputFormat = NodeFormater.NodeFormatHelper.OutputFormat.DFS;
		}
		
		OdpsInputData oid = new OdpsInputData(rfm.modelTableName);
		LinkedHashMap<String,Long> pc = oid.getPartitionCount();
		// The tree count is the number of partitions. Each index from 0 must exist as p=000000,
		// p=000001 and so on, and each tree partition may hold at most 10000 node records.
		int treeNum = pc.size();
		for(int i= 0;i<treeNum;i++) {
			String part = "p="+XUtil.formatInt(i, 6)+"";
			if(pc.containsKey(part)==false) {
				throw new Exception("" + rfm.modelTableName +" randomForestModel is destoryed");
			}
			
			if(pc.get(part) > 10000) {
				throw new Exception("" + rfm.modelTableName +" the records of the " + (i+1)
						 + " tree are over" + " " + 10000 + "!");
			}
		}

		FileWriter fw1 = null;
		fw1 = new FileWriter(new File(outputFilePath));

		HashSet<String> hs = new HashSet<String>();
		for (int i = 0; i < treeNum; i++) {
			String part = "p="+XUtil.formatInt(i, 6)+"";

			NodeReader nr = new NodeReader(rfm.modelTableName, part);

			Node root = nr.Read();
			
			// In probability mode the class names from every tree's root are merged; more than two
			// in total stops the export, and with exactly two the good value must be one of them.
			if(nf.labelFormat == NodeFormater.NodeFormatHelper.LabelFormat.PROBABILITY) {
				List<String> tmp= root.mInfo.classGroupNames;
				if(tmp.size()>2) {
					throw new Exception("the labelColName is not binary-class!");
				}
				hs.addAll(tmp);
				if(hs.size()>2) {
					throw new Exception("the labelColName is not binary-class!");
				}
				
				if(hs.size()==2 && hs.contains(nf.goodValue) == false) {
					throw new Exception("trueValue is not in the model. and the value is "+hs.toString());
				}
			}
			
			if(fw1 != null ) {
				// Each tree's rules follow a header line holding its zero-based index, and the
				// writer is flushed after every tree.
				fw1.write("第"+i+"棵树" + "\n");
				fw1.write(NodeFormater.toRules(root, nf));
				fw1.write("\n");
				fw1.flush();
			}
		}
	}
}

/*
 * Trains and applies C5.0 decision-tree or rule-set classifiers on ODPS tables by packaging table
 * descriptions and options into a JSON map and running a remote job. Training starts either from a
 * names-format text read from a table or from one built out of column summaries by genNamesConfig;
 * both routes validate columns, then meet in the private train, which checks the test and cost
 * tables, writes model metadata and sizes memory from the row counts. The trained model lives in
 * one output table split into partitions (names, out, model, conf and, with a cost table, costs).
 * predict and exportModel read that table back through C5Model, and predict can join chosen input
 * columns onto the predictions through a temporary table.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.TypeConvert;
import com.aliyun.odps.xlib.common.io.StatReadTable;
import com.aliyun.odps.xlib.common.listener.EmptyJobEventListener;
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
import com.aliyun.odps.xlib.statistics.Summary;
import com.aliyun.odps.xlib.statistics.SummaryResultCol;
import com.aliyun.odps.xlib.statistics.SummaryResultTable;
import com.aliyun.odps.xlib.util.TableUtil;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.aliyun.odps.xlib.util.threads.OdpsUtilThread;
import com.aliyun.odps.xlib.util.threads.OdpsUtilThreadManager;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

public class C5 {
	/**
	 * Limits below are checked on the client before any job is submitted; breaking one throws an
	 * Exception.
	 */
	private static final int MAX_NAME_LENGTH = 1000; //feature name长度
	private static final int MAX_GROUP = 100;  //离散feature取值数目
	private static final int MAX_COST_ROW = 10000; //代价矩阵数目
	private static final int MAX_DATA_ROW = 100000000; //data数目
	private static final int MAX_TEST_ROW = 10000000; //test数目
	/**
	 * 1.572864E06 is 1.5 × 1024 × 1024, so the size message in train prints it as 1.5 M.
	 */
	private static final double MAX_NAMES_LENGTH = 1.572864E06; //names表长度上限，约1.5M字符
	
	/**
	 * Training switches; for the int, double and long fields -1 means "not set" and suppresses the
	 * matching flag in genOption. cf is the one field defaulting to a real value (0.25), so "-c
	 * 0.25" is emitted unless it is set to -1.
	 */
	public static class C5Option{
		public boolean isRule = false;
		public int utility = -1;
		public boolean isWinnow = false;
		public int boostTrials = -1;
		public boolean isProbThresh = false;
		public boolean isSubset = false;
		public boolean isGlobPruning = true;
		public int minSplits = -1;
		public double cf = 0.25;
		public double sample = -1.0;
		public int folds = -1;
		public boolean isSetRandomSeed = false;
		public long randomSeed = -1L;
	}

	/**
	 * Each setting is range-checked only when it is not -1; e.g. boostTrials 2 fails with "should
	 * be [3 , 1000]", while -1 passes.
	 */
	private static void checkOption(C5Option option) throws Exception {
		checkOption("utility", option.utility, 2, 10000);
		checkOption("boostTrials", option.boostTrials, 3, 1000);
		checkOption("minSplits", option.minSplits, 1, 1000000);
		checkOption("confidence level", option.cf, 0, 100);
		checkOption("sample", option.sample, 0.1, 99.9);
		checkOption("folds", option.folds, 2, 100);
	}
	/**
	 * Builds the command-line style option string for the training job, each flag followed by a
	 * space. Example: isRule, boostTrials 10 and the defaults give "-r -t 10 -c 0.25 ".
	 * isGlobPruning works inversely: false adds "-g".
	 */
	private static String genOption(C5Option option) throws Exception {
		StringBuilder optionStr = new StringBuilder();
		if(option.isRule)
			optionStr.append("-r ");
		if(option.utility != -1)
			optionStr.append("-u ").append(option.utility).append(" ");
		if(option.isWinnow)
			optionStr.append("-w ");
		if(option.boostTrials != -1)
			optionStr.append("-t ").append(option.boostTrials).append(" ");
		if(option.isProbThresh)
			optionStr.append("-p ");
		if(option.isSubset)
			optionStr.append("-s ");
		if(!option.isGlobPruning)
			optionStr.append("-g ");
		if(option.minSplits != -1)
			optionStr.append("-m ").append(option.minSplits).append(" ");
		if(option.cf != -1)
			optionStr.append("-c ").append(option.cf).append(" ");
		if(option.sample != -1)
			optionStr.append("-S ").append(option.sample).append(" ");
		if(option.folds != -1)
			optionStr.append("-X ").append(option.folds).append(" ");
		// A seed is only emitted when explicitly requested, and then -1 is refused because -1 is
		// the "unset" marker.
		if(option.isSetRandomSeed){
			if(option.randomSeed == -1)
				throw new Exception("should set randomSeed");
			optionStr.append("-I ").append(option.randomSeed).append(" ");
		}
		return optionStr.toString();
	}
	
	/**
	 * -1 is exempt from the range test, so callers cannot pass -1 as a real value for any option.
	 */
	private static void checkOption(String optionName, int value, int small, int big) throws Exception {
		if((value != -1) && (value < small || value > big))
			throw new Exception("invalid parameters: "
					+ optionName
					+ " (" + value + ") should be"
					+" [" + small + " , " + big+ "].");
	}
	
	private static void checkOption(String optionName, double value, double small, double big) throws Exception {
		if((value != -1)&&(value < small || value > big))
			throw new Exception("invalid parameters: "
					+ optionName
					+ " (" + value + ") should be"
					+" [" + small + " , " + big+ "].");
	}
	
	/**
	 * Wraps positional options into a C5Option and delegates to the names-table training path.
	 */
	public static C5Model train(String trainTableName, String[] trainPartitions,
			String nameConfigTableName, String nameConfigPartition,
			String outputModelName,
			String testTableName, String[] testPartitions,
			String costTableName,  String[] costPartitions,String[] costColNames,
			boolean isRule,
			int u, boolean isW,  int b, boolean isP, boolean isS, boolean isG,
			int m, double c, double S, int X, 
			boolean isSetRandomSeed, long randomSeed,JobEventListener listener) throws Exception{
		C5Option optionC = new C5Option();
		optionC.isRule = isRule;
		optionC.utility = u;
		optionC.isWinnow = isW;
		optionC.boostTrials =  b;
		optionC.isProbThresh = isP;
		optionC.isSubset = isS;
		optionC.isGlobPruning = isG;
		optionC.minSplits = m;
		optionC.cf = c;
		optionC.sample = S;
		optionC.folds = X;
		optionC.isSetRandomSeed = isSetRandomSeed;
		optionC.randomSeed = randomSeed;
		
		return train(trainTableName, trainPartitions,
				nameConfigTableName,  nameConfigPartition,
				outputModelName,
				testTableName, testPartitions,  costTableName,  costPartitions,costColNames,  optionC, listener);
	}
	
	/**
	 * Wraps positional options into a C5Option and delegates to the column-list training path,
	 * which generates the names text itself.
	 */
	public static C5Model train(String trainTableName, String[] trainPartitions,
				String[] featuresColNames, boolean[] isFeaturesContinuous, String labelColName, 
				String outputModelName,
				String testTableName, String[] testPartitions,  String costTableName,  String[] costPartitions,String[] costColNames,
				boolean isRule ,
				int u, boolean isW,  int b, boolean isP, boolean isS, boolean isG,
				int m, double c, double S, int X, 
				boolean isSetRandomSeed, long randomSeed,JobEventListener listener) throws Exception{
		C5Option optionC = new C5Option();
		optionC.isRule = isRule;
		optionC.utility = u;
		optionC.isWinnow = isW;
		optionC.boostTrials =  b;
		optionC.isProbThresh = isP;
		optionC.isSubset = isS;
		optionC.isGlobPruning = isG;
		optionC.minSplits = m;
		optionC.cf = c;
		optionC.sample = S;
		optionC.folds = X;
		optionC.isSetRandomSeed = isSetRandomSeed;
		optionC.randomSeed = randomSeed;
		
		return train(trainTableName, trainPartitions,
				featuresColNames,  isFeaturesContinuous, labelColName, 
				outputModelName,
				testTableName, testPartitions,  costTableName,  costPartitions,costColNames,
				optionC, listener);
	}
	
	/**
	 * Training driven by a names-format configuration table: the first line names the target and
	 * each later line declares one column as "name: continuous." or a discrete list.
	 */
	public static C5Model train(String trainTableName, String[] trainPartitions,
			String nameConfigTableName, String nameConfigPartition,
			String outputModelName,
			String testTableName, String[] testPartitions,
			String costTableName,  String[] costPartitions, String[] costColNames, 
			C5Option optionC, JobEventListener listener) throws Exception{
		if(trainTableName == null || trainTableName.isEmpty() || outputModelName == null || outputModelName.isEmpty()
				|| nameConfigTableName == null || nameConfigTableName.isEmpty())
			throw new Exception("Parameter should have input table name, model table name, name conf table name.");
			
		//1. check parameters and old model
		checkOption(optionC);
		// Refuses to overwrite an existing model table; the caller must drop it first.
		if(OdpsTable.exists(outputModelName))
			throw new Exception("model table name ("+outputModelName+")  exist");
		OdpsTable inputTableMeta = new OdpsTable(trainTableName);

		//2.get name conf , check feature, label and gen select columns
		if(listener != null) listener.setMessage("正在读取names....");
		// The whole configuration is read as one string; it must be non-empty and at most about
		// 1.5M characters.
		String nameConfig = StatReadTable.readOdpsTable(nameConfigTableName, nameConfigPartition, 0, 1);
		if(nameConfig.isEmpty()) throw new Exception("nameConf table is empty!");
		if(nameConfig.length() > MAX_NAMES_LENGTH) throw new Exception("nameConf is more than " + (MAX_NAMES_LENGTH /1024/1024) + " M");
		
		if(listener != null) listener.setMessage("读取names结束，正在训练....");
		// One-element array used as an out-parameter so the label name parsed from the first names
		// line can be returned alongside the column list.
		String[] returnLabelColName = new String[1];
		String[] inputSelectColNames = CheckFeatureLabelAndGenSelectCols(inputTableMeta, nameConfig, returnLabelColName);
		String labelColName = returnLabelColName[0];
		return train(trainTableName, trainPartitions,
				inputSelectColNames, inputTableMeta, labelColName,
        nameConfig,
        outputModelName,
        testTableName, testPartitions,
        costTableName, costPartitions, costColNames,
				optionC, listener);
	}
	
	/**
	 * Training driven by explicit column lists; the names text is derived from the data, so
	 * discrete columns are summarised before the job starts.
	 */
	public static C5Model train(String trainTableName, String[] trainPartitions,
			String[] featuresColNames, boolean[] isFeaturesContinuous, String labelColName, 
			String outputModelName,
			String testTableName, String[] testPartitions,  
			String costTableName,  String[] costPartitions,String[] costColNames, 
			C5Option optionC, JobEventListener listener) throws Exception{
		if(trainTableName == null || trainTableName.isEmpty() || outputModelName == null || outputModelName.isEmpty())
			throw new Exception("Parameter should have input table name, model table name.");
			
		//1. check parameters and old model
		if(featuresColNames == null || isFeaturesContinuous == null || featuresColNames.length != isFeaturesContinuous.length || featuresColNames.length <= 0)
			throw new Exception("invalid parameters: featuresColNames and isFeaturesContinuous should be the same length.");
		// Options are validated before the model-table check and the column checks, so bad options
		// fail without touching the tables.
		checkOption(optionC);
		if(OdpsTable.exists(outputModelName))
			throw new Exception("model table name ("+outputModelName+")  exist");
		OdpsTable inputTableMeta = new OdpsTable(trainTableName);

		//2.check feature, label and gen select columns
		String[] inputSelectColNames = CheckFeatureLabelAndGenSelectCols(inputTableMeta, featuresColNames, isFeaturesContinuous, labelColName);
		if(listener != null) listener.setMessage("正在生成names....");
		// Discrete value lists come from frequency summaries of the train table and, if given, the
		// test table, so values seen only in test data are still declared.
		String nameConfig = genNamesConfig(trainTableName, trainPartitions,
				featuresColNames, isFeaturesContinuous, labelColName,
				testTableName, testPartitions, listener);
		if(listener != null) listener.setMessage("生成names结束，正在训练....");
		return train(trainTableName, trainPartitions,
				inputSelectColNames, inputTableMeta, labelColName,
				nameConfig,
				outputModelName,
				testTableName, testPartitions,
				costTableName, costPartitions, costColNames,
				optionC, listener);
	}
	
	/**
	 * Shared last stage of both training paths; inputSelectColNames already contains every feature
	 * plus the label.
	 */
	private static C5Model train(String trainTableName, String[] trainPartitions,
			String[] inputSelectColNames, 
			OdpsTable inputTableMeta, String labelColName, 
			String nameConfig,
			String outputModelName,
			String testTableName, String[] testPartitions,
			String costTableName,  String[] costPartitions,String[] costColNames, 
			C5Option optionC, JobEventListener listener) throws Exception{
		
		//3.get trainTable, testTable, costTable info
		OdpsInputData trainSS = new OdpsInputData(trainTableName, trainPartitions, inputSelectColNames);
		// The train table must hold 1 to 100,000,000 rows in the selected partitions.
		if(trainSS.getRowSize() > MAX_DATA_ROW)
			throw new Exception("Table "+ trainTableName 
					+ " is over " + MAX_DATA_ROW 
					+ " rows. not support yet");
		if(trainSS.getRowSize() <= 0)
			throw new Exception("Table "+ trainTableName 
					+ " is empty");

		// Both helpers return null when no table name is given; null keeps the matching key out of
		// the job map.
		OdpsInputData testSS = genTestTable(testTableName, testPartitions, inputTableMeta, trainSS);
		OdpsInputData costSS = genCostTable(costTableName, costPartitions,costColNames,inputTableMeta, labelColName);

		//4.gen option, lib, jsonString
		//4.1 gen option String
		String optionStr = genOption(optionC);
	
		//4.2 gen output model info
		String[] colNames = new String[1024];
		Class[] colTypes = new Class[1024];
		for(int i = 0;i < colNames.length;i++){
			colNames[i] = "v" + i;
			colTypes[i] = String.class;
		}

		// A costs partition exists only when a cost table is supplied.
		String[] partitions =null;
		if(costTableName != null && !costTableName.isEmpty())
			partitions = new String[]{
				"p=names","p=out","p=model","p=conf","p=costs"
			};
		else{
			partitions = new String[]{
					"p=names","p=out","p=model","p=conf"
				};
		}
		OdpsOutputData modelSS = new OdpsOutputData(outputModelName, partitions, colNames, colTypes);
		
		//4.3 gen model xllibMeta
		SetC5XLibMeta(inputTableMeta, labelColName, optionC, outputModelName);

		//5.exec
		HashMap hm = new HashMap();
		// The names text travels base64-encoded; any CRLF breaks from the encoder are removed so
		// the value stays on one line in the JSON map.
		String nameStrBase64 = Base64.encodeBase64String(nameConfig.getBytes()).trim().replaceAll("\r\n", "");
		hm.put("names", nameStrBase64);
		hm.put("trainTable", trainSS.toJson());
		hm.put("modelTable", modelSS.toJson());
		if(testSS != null)
			hm.put("testTable", testSS.toJson());
		if(costSS != null)
			hm.put("costTable", costSS.toJson());
		hm.put("options", optionStr.toString());
		
		//6.calc resource
		double maxSize = trainSS.getSelectedColsIndex().length * trainSS.getRowSize() * 8.0;
		if(testSS != null)
			maxSize += testSS.getSelectedColsIndex().length * testSS.getRowSize() * 8.0;
		if(costSS != null)
			maxSize += 3L * costSS.getRowSize() * 8.0; 
		final int cpu = 100;
		final int instanceCount = 1;
		// Training runs as a single instance, so all data must fit in one worker; above 20 GB
		// (20480 MB) training is refused rather than clamped.
		final int MAX_MEM = 1024 * 20;
		int mem = (int)((maxSize)/1024.0/1024.0) + 1000;
		if(mem < 1000)
			mem = 1000;
		if(mem > MAX_MEM)
			throw new Exception("Data is over "+ (MAX_MEM/1024) + "G not support yet.");
		if(listener != null) listener.setInstanceNum(instanceCount); 
		String jobName = "c50_train";
		String[] calcResult = new String[1];
		MRJson jsonMR = MRJsonBuilder.getC5Json(jobName, "package://odps_xlib_mrd_b/c50_train", instanceCount, cpu, mem, hm);
		// Blocks until the remote job ends; on failure calcResult[0] carries the job's message.
		Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, listener);
		if(result.getStatus() != Instance.TaskStatus.Status.SUCCESS)
			throw new Exception("c50 train failed! Reason:" + calcResult[0]);

		return new C5Model(outputModelName);
	}
	
	/**
	 * Returns the leading run of ASCII letters, digits and underscores, after trimming. Example:
	 * "age: continuous." gives "age"; "class. |the target variable" gives "class"; a line starting
	 * with a space-free symbol gives "".
	 */
	private static String parseFeatureName(String line){
		line = line.trim();
		StringBuffer sb = new StringBuffer();
		for(char c:line.toCharArray()){
			if((c >= '0' && c <= '9') 
				||(c >= 'A' && c <= 'Z' ) 
				||(c >= 'a' && c <= 'z')
				||(c == '_')){
				sb.append(c);
			}else
				break;
		}
		return sb.toString();
	}
	
	/**
	 * True only when the text after the first colon is exactly "continuous" or "continuous.". With
	 * no colon, indexOf returns -1 and the whole line is tested, so "continuous." alone also
	 * counts.
	 */
	private static boolean isContinuous(String line){
		int index = line.indexOf(":");
		String sub = line.substring(index + 1).trim();
		if(sub.compareTo("continuous") == 0 || sub.compareTo("continuous.") == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Parses the names text into the column list and checks it against the train table; returns
	 * the columns in names-file order and sets returnLabelColName[0].
	 */
	private static String[] CheckFeatureLabelAndGenSelectCols(OdpsTable inputTableMeta,
			String nameConf, String[] returnLabelColName) throws Exception{
		//1.get select col names and isContinousFeature
		List<String> inputSelectedColNameList = new ArrayList<String>();
		List<Boolean> isFeatureContinousList = new ArrayList<Boolean>();
		String[] lines = nameConf.split("\n");
		String labelColName = returnLabelColName[0] = parseFeatureName(lines[0]);
		if(labelColName.isEmpty())
			throw new Exception("please set target name. e.g. " + " class. |the target variable");
		boolean isDescLabel = false;
		// Blank lines are skipped; every other line is taken as a column, including the target's
		// own definition line.
		for(int i = 1;i < lines.length;i++){
			if(lines[i].trim().isEmpty())
				continue;
			String fs = parseFeatureName(lines[i]);
			boolean bs = isContinuous(lines[i]);
			inputSelectedColNameList.add(fs);
			isFeatureContinousList.add(bs);
			// The target is matched case-insensitively here, while the duplicate check below
			// compares names exactly.
			if(!isDescLabel && labelColName.compareToIgnoreCase(fs) == 0){
				isDescLabel = true;
				if(bs)
					throw new Exception("target name should be discrete name.");
			}
		}
		if(!isDescLabel)
			throw new Exception("please define target value");
		//2.check duplicate and length and feature numbers
		Set<String> set = new HashSet<String>();
		for(String f:inputSelectedColNameList){
			if(set.contains(f))
				throw new Exception("invalid parameters: featuresColNames has duplicate or labelColName is in featuresColNames!");
			else
				set.add(f);
		}
		// A single entry would be the target alone, with no feature.
		if(inputSelectedColNameList.size() <= 1)
			throw new Exception("please define target and feature! ");
		String[] inputSelectedColName = new String[inputSelectedColNameList.size()];
		inputSelectedColNameList.toArray(inputSelectedColName);
		// Return value is discarded; only the call against the table metadata is needed here.
		TableUtil.getSelectedColsIndex(inputTableMeta, inputSelectedColName);
		for(String featuresColName:inputSelectedColName){
			if(featuresColName.length() >= MAX_NAME_LENGTH)
				throw new Exception("Feature or Label " + featuresColName + " is over length than " + MAX_NAME_LENGTH);
		}
		
		// Continuous columns must be double, bigint or boolean; discrete ones may be anything
		// except double or datetime. The target was already required to be discrete, so it passes
		// the same rule.
		for(int i = 0;i < inputSelectedColName.length;i++){
			if(isFeatureContinousList.get(i)){
				if(inputTableMeta.getColClassByName(inputSelectedColName[i]) != Double.class &&
						inputTableMeta.getColClassByName(inputSelectedColName[i]) != Long.class &&
						inputTableMeta.getColClassByName(inputSelectedColName[i]) != Boolean.class)
					throw new Exception("Feature " + inputSelectedColName[i] + "["
							+ inputTableMeta.getColTypeByName(inputSelectedColName[i])
							+ "] is continuous. Column type shoule be double, long, boolean.");
			}else{
				if(inputTableMeta.getColClassByName(inputSelectedColName[i]) == Double.class
						|| inputTableMeta.getColClassByName(inputSelectedColName[i]) == Date.class)
					throw new Exception("Featue " + inputSelectedColName[i] + "["
							+ inputTableMeta.getColTypeByName(inputSelectedColName[i])
							+ "] is discrete. Column type should be string, boolean, long");
			}
		}
		//5.return
		return inputSelectedColName;
	}
	
	/**
	 * Builds the selected-column list as all features followed by the label last, then checks
	 * duplicates, name length and types.
	 */
	private static String[] CheckFeatureLabelAndGenSelectCols(OdpsTable inputTableMeta,
			String[] featuresColNames, boolean[] isFeaturesContinuous, String labelColName) throws Exception{
		//1.get select col names
		String[] inputSelectedColName = new String[featuresColNames.length + 1];
		System.arraycopy(featuresColNames, 0, inputSelectedColName, 0, featuresColNames.length);
		inputSelectedColName[featuresColNames.length] = labelColName;
		//2.check duplicate and length and feature numbers
		Set<String> set = new HashSet<String>();
		// A label that also appears among the features trips this duplicate check.
		for(String f:inputSelectedColName){
			if(set.contains(f))
				throw new Exception("invalid parameters: featuresColNames has duplicate or labelColName is in featuresColNames!");
			else
				set.add(f);
		}
		TableUtil.getSelectedColsIndex(inputTableMeta, inputSelectedColName);
		for(String featuresColName:inputSelectedColName){
			if(featuresColName.length() >= MAX_NAME_LENGTH)
				throw new Exception("Feature or Label " + featuresColName + " is over length than " + MAX_NAME_LENGTH);
		}
		//3.check feature's type
		for(int i = 0;i < featuresColNames.length;i++){
			if(isFeaturesContinuous[i]){
				if(inputTableMeta.getColClassByName(featuresColNames[i]) != Double.class &&
						inputTableMeta.getColClassByName(featuresColNames[i]) != Long.class &&
						inputTableMeta.getColClassByName(featuresColNames[i]) != Boolean.class)
					throw new Exception("Feature " + featuresColNames[i] + "["
							+ inputTableMeta.getColTypeByName(featuresColNames[i])
							+ "] is continuous. Column type shoule be double, long, boolean.");
			}else{
				if(inputTableMeta.getColClassByName(featuresColNames[i]) == Double.class
						|| inputTableMeta.getColClassByName(featuresColNames[i]) == Date.class)
					throw new Exception("Featue " + featuresColNames[i] + "["
							+ inputTableMeta.getColTypeByName(featuresColNames[i])
							+ "] is discrete. Column type should be string, boolean, long");
			}
		}
		//4.check label's type
		if(inputTableMeta.getColClassByName(labelColName) == Double.class
				|| inputTableMeta.getColClassByName(labelColName) == Date.class)
			throw new Exception("Featue " + labelColName + " is discrete. column type should be string, boolean, long");
			//5.return
		return inputSelectedColName;
	}

	/**
	 * Validates the optional test table and opens it with the train table's selected column
	 * indexes.
	 */
	private static OdpsInputData genTestTable(String testTableName,
			String[] testPartitions,
			OdpsTable inputTableMeta, OdpsInputData trainSS) throws Exception{
		OdpsInputData	testSS = null;
		if(testTableName != null && !testTableName.isEmpty()){
			OdpsTable testTableMeta = new OdpsTable(testTableName);
			// Train and test schemas must match position by position in count, name and type,
			// because the test data is read by the train table's column indexes.
			if(inputTableMeta.getColNum() != testTableMeta.getColNum())
				throw new Exception("train table and test table must have the same fields.");
			for(int i = 0;i < inputTableMeta.getColNum();i++){
				if(inputTableMeta.colNames[i].compareTo(testTableMeta.colNames[i]) != 0 || inputTableMeta.types[i] != testTableMeta.types[i])
					throw new Exception("train table and test table must have the same fields.");
			}
			testSS = new OdpsInputData(testTableName, testPartitions, trainSS.getSelectedColsIndex());
			if(testSS.getRowSize() > MAX_TEST_ROW)
				throw new Exception("Table "+ testTableName 
						+ " is over " + MAX_TEST_ROW
						+ " rows. not support yet");
			if(testSS.getRowSize() <= 0)
				throw new Exception("Table "+ testTableName 
						+ " is empty");
			// Combined train and test rows share the 100,000,000-row cap.
			if(trainSS.getRowSize() + testSS.getRowSize() > MAX_DATA_ROW)
				throw new Exception("Table "+ trainSS.getTableName() + " and " + testTableName
							+ " is over " + MAX_DATA_ROW
							+ " rows. not support yet");
		}
		return testSS;
	}
	
	/**
	 * Opens the optional cost table; the three chosen columns are read as predicted class, true
	 * class and cost.
	 */
	private static OdpsInputData genCostTable(String costTableName,
			String[] costPartitions, String[] costColNames, OdpsTable inputTableMeta, String labelColName) throws Exception{
		OdpsInputData costSS = null;
		if(costTableName != null && !costTableName.isEmpty()){
			costSS = new OdpsInputData(costTableName, costPartitions, costColNames);
			if(costSS.getSelectedColsIndex().length != 3)
				throw new Exception("cost table should have 3  fields.");
			OdpsTable costTableMeta = new OdpsTable(costTableName);
			int[] costSelectColIndex = costSS.getSelectedColsIndex();
			// Both class columns must have the same type as each other and as the train label
			// column, so costs refer to real label values.
			if(costTableMeta.types[costSelectColIndex[0]] != costTableMeta.types[costSelectColIndex[1]])
				throw new Exception("cost table column "+ costTableMeta.colNames[costSelectColIndex[0]] +
							" [predict class] and column " + costTableMeta.colNames[costSelectColIndex[1]] + " [true class] must be same type");
			if(costTableMeta.types[costSelectColIndex[0]] != inputTableMeta.getColClassByName(labelColName))
				throw new Exception("cost table column " + costTableMeta.colNames[costSelectColIndex[0]]
							+ "[" + costTableMeta.types[costSelectColIndex[0]]+ 
						"] should be the same type with" + " labelColName" + " [" 
							+ inputTableMeta.getColClassByName(labelColName) + "]");
			if(costTableMeta.types[costSelectColIndex[2]] != Double.class &&
					costTableMeta.types[costSelectColIndex[2]] != Long.class )
				throw new Exception("cost table column " + costTableMeta.colNames[costSelectColIndex[2]] + " [cost] should be double or long");
			
			// A cost table must have 1 to 10,000 rows.
			if(costSS.getRowSize() <= 0)
				throw new Exception("Table "+ costTableName 
						+ " is empty");
			if(costSS.getRowSize() > MAX_COST_ROW)
				throw new Exception("Table "+ costTableName 
						+ " is over " + MAX_COST_ROW
						+ " rows. not support yet");
		}
		return costSS;
	}
	
	/**
	 * Records the model kind and settings as JSON metadata on the model table; folds switches the
	 * kind to the cross-validation variant.
	 */
	private static void SetC5XLibMeta(OdpsTable inputTableMeta, 
			String labelColName, C5Option optionC, 
			String outputModelName) throws Exception{
		String classType = inputTableMeta.getColTypeByName(labelColName);
		
		XLibMetaNode xmeta = new XLibMetaNode();
		xmeta.model = new XLibMetaModelNode();
		
		xmeta.model.name = XLibMetaModelNode.ModelName.c5;
		if(optionC.folds != -1)
			xmeta.model.name = XLibMetaModelNode.ModelName.c5xfold;
		
		xmeta.model.para.put("type", classType);
		xmeta.model.para.put("isRule", optionC.isRule?"1":"0");
		// A utility setting also stores isRule as "1", overriding the value just written.
		if(optionC.utility != -1)
			xmeta.model.para.put("isRule", "1");
		if(optionC.boostTrials != -1)
			xmeta.model.para.put("treenum", Integer.toString(optionC.boostTrials));
		
		String json = XLibConstant.GSON.toJson(xmeta);
		XLibMeta.setXlibMeta(outputModelName, json);
	}
	
	/**
	 * Builds names-format text: a header naming the target, one line per feature, then the
	 * target's own definition ending in ".". Example: features age (continuous) and color (values
	 * red, blue), label y with values 0 and 1 gives "y. |the target variable\nage
	 * :continuous.\ncolor :blue, red\ny :0, 1.".
	 */
	public static String genNamesConfig(String tableA, String[] partitionA,
			 			String[] aSelectedColNames, boolean[] isAFeatureContinous,
			 			String classColName,
			 			String tableB, String[] partitionB,		 			
			 			JobEventListener listener) throws Exception{
		// Only discrete columns and the class column need summaries, since continuous columns are
		// written as "continuous." without values.
		List<String> discreteFeatureName = new ArrayList<String>();
		for(int i = 0;i < aSelectedColNames.length;i++){
			if(!isAFeatureContinous[i])
				discreteFeatureName.add(aSelectedColNames[i]);
		}
		discreteFeatureName.add(classColName);
		String[] discreteFeatureNameArray = new String[discreteFeatureName.size()];
		discreteFeatureName.toArray(discreteFeatureNameArray);

		SummaryResultTable srt,srtTest = null;
		// With a test table, both summaries run concurrently and results come back in submission
		// order: index 0 is train, index 1 is test.
		if(tableB != null && !tableB.isEmpty()){
			OdpsUtilThread ot = new OdpsUtilThread(Summary.class, "calc", 
					new Object[]{tableA, partitionA, discreteFeatureNameArray,
                 null,(listener == null) ? null : new EmptyJobEventListener()});
			OdpsUtilThread ot2 = new OdpsUtilThread(Summary.class, "calc", 
					new Object[]{tableB, partitionB, discreteFeatureNameArray,
                 null,(listener == null) ? null : new EmptyJobEventListener()});

			Object[] resObjects = OdpsUtilThreadManager.execute(new OdpsUtilThread[]{ot,ot2});
			srt = (SummaryResultTable)resObjects[0];
			srtTest = (SummaryResultTable)resObjects[1];
		}else{
			srt = Summary.calc(tableA, partitionA, discreteFeatureNameArray, null, null);
		}
		
		StringBuilder nameStr = new StringBuilder();
		nameStr.append(classColName).append(". |the target variable").append("\n");
		String tmpColName = null;
		boolean tmpIsContinuous;
		int featureSize = aSelectedColNames.length;
		for(int i = 0;i < featureSize + 1;i++){
			if(i != featureSize){
				tmpColName = aSelectedColNames[i];
				tmpIsContinuous = isAFeatureContinous[i];
			}else{
				tmpColName = classColName;
				tmpIsContinuous = false;
			}
			
			nameStr.append(tmpColName).append(" :");
			if(tmpIsContinuous)
				nameStr.append("continuous.");
			else{
				SummaryResultCol src = srt.col(tmpColName);
				// A zero count means the selected train partitions held no rows for this column.
				if(src.count <= 0)
					throw new Exception("Input table and partition is empty");
				TreeMap<Object, Long> freq = src.getFrequencyMap();
				// Checked once on train values alone and again after merging test values, so the
				// combined set also stays within 100.
				if(freq == null || freq.size() > MAX_GROUP)
					throw new Exception("Column " + tmpColName + " has over " + MAX_GROUP + " discrete value, not support yet.");
				
				if(tableB != null && !tableB.isEmpty()){
					SummaryResultCol srcTest = srtTest.col(tmpColName);
					if(srcTest.count <= 0)
						throw new Exception("Test table and partition is empty");
					TreeMap<Object, Long> freqTest = srcTest.getFrequencyMap();
					if(freqTest != null){
						// Test keys are merged into the train map; counts are overwritten, but
						// only the keys are written out.
						for(Map.Entry<Object, Long> entry:freqTest.entrySet()){
							freq.put(entry.getKey(), entry.getValue());
						}
					}
				}
				if(freq == null || freq.size() > MAX_GROUP)
					throw new Exception("Column " + tmpColName + " has over " + MAX_GROUP + " discrete value, not support yet.");
				int index = 0;
				// Values come out in the TreeMap's key order; "?" (unknown) and empty values are
				// left out, and a leading ", " is avoided through index rather than the map
				// position.
				for(Map.Entry<Object, Long> entry:freq.entrySet()){
					String v2 = entry.getKey().toString();
					String v = escape(v2);
					if(v == null)
						continue;
					if(v.length() >= MAX_NAME_LENGTH)
						throw new Exception("Feature "+ tmpColName + " value:" + v + " is over length than " + MAX_NAME_LENGTH);
					if(v.isEmpty())
						continue;
					if(index != 0)
						nameStr.append(", ");
					nameStr.append(v);
					index++;
				}
			}
			// Each line ends with a newline except the final target line, which ends with the "."
			// that closes the names text.
			if(i != featureSize)
				nameStr.append("\n");
			else
				nameStr.append(".");
		}
		return nameStr.toString();
	}
	
	/**
	 * Scores a table with a trained model; output has column "conclusion" and, when
	 * labelValueToPredict is given, "probability" for that value.
	 */
	public static void predict(String inputTableName,
			String[] inputPartitions,
			String[] appendColNames,
			C5Model c5Model,
			String predictOutputTableName,
			String predictOutPartition,
			String labelValueToPredict,
			JobEventListener listener) throws Exception{
		if(inputTableName == null || inputTableName.isEmpty()
				|| predictOutputTableName == null || predictOutputTableName.isEmpty()
				|| c5Model.getModelTableName() == null || c5Model.getModelTableName().isEmpty())
			throw new Exception("Input table, output table or model table is empty!");
		
		// Cross-validation models hold no single predictor and are refused.
		if(c5Model.isFolder)
			throw new Exception(c5Model.modelTableName + "is not c5 model but c5 x-fold model, just for show information");
		
		final String LABELCOLNAME = "conclusion";
		final String PROBABILITYCOLNAME = "probability";
		
		boolean isBin = false;
		// Probability output (isBin) needs a given label value and a model with at most two
		// classes.
		if(labelValueToPredict != null && !labelValueToPredict.isEmpty()){
			isBin = true;
		}
		if(isBin && c5Model.classGroup.length > 2)
			throw new Exception("class group is more 2 and can not set labelValueToPredict");
		
		String predictOutputTableOld = null;
		OdpsTable tableAMeta = new OdpsTable(inputTableName);
		tableAMeta.getColNames();
		try{
			if(appendColNames == null  || appendColNames.length == 0){
			}else{
				if(!TableUtil.isTableContainCols(tableAMeta, appendColNames))
					throw new Exception("Appended columns is not in input table.");
				if(TableUtil.isStrArrayContainStr(appendColNames, LABELCOLNAME)
						|| TableUtil.isStrArrayContainStr(appendColNames, PROBABILITYCOLNAME))
					throw new Exception("Appended column name conflicts with prediction column name. Prediction column name is "
							+ LABELCOLNAME + " or " + PROBABILITYCOLNAME + ".");
				
				// && binds before ||, so the limit is 1024 total columns counting 2 prediction
				// columns with probability, 1 without.
				if(isBin && (appendColNames.length + 2 > 1024) || !isBin && (appendColNames.length + 1 > 1024))
					throw new Exception("The number of appended column is out of max column limit.");
				
				// With appended columns, predictions go first to a temporary table; the requested
				// name is kept in predictOutputTableOld for the final join.
				predictOutputTableOld = predictOutputTableName;
				predictOutputTableName = XLibSession.getTempTableName();
			}
		
			// Only the model's attribute columns are read from the input.
			OdpsInputData inputTableJson =new OdpsInputData(inputTableName, inputPartitions, c5Model.attributes);
			OdpsInputData modelTableJson = new OdpsInputData(c5Model.getModelTableName());
			
			if(inputTableJson.getRowSize() <= 0){
				throw new Exception("input table is emtpy");
			}
			
			// The cap is 100 × 1000 × 1000 × 1000 = 100,000,000,000 rows; the L suffix keeps the
			// product in long.
			if(inputTableJson.getRowSize() > 100*1000*1000*1000L){
				throw new Exception("The number of input table rows exceeds the scale.");
			}
			
			OdpsOutputData outputTableJson = null;
			String[] outColNames = null;
			String type = c5Model.outType;
			// A direct write uses the output partition if one is given; the temporary table
			// written for the append path is always created without a partition.
			if(appendColNames == null || appendColNames.length == 0){
				if(isBin){
					outColNames = new String[]{LABELCOLNAME,PROBABILITYCOLNAME};
					if(predictOutPartition == null || predictOutPartition.trim().isEmpty())
						outputTableJson = new OdpsOutputData(predictOutputTableName,
							outColNames,
							new Class[]{TypeConvert.stringToClass(type), Double.class});
					else{
						predictOutPartition = predictOutPartition.trim();
						outputTableJson = new OdpsOutputData(predictOutputTableName, 
								new String[]{predictOutPartition},
								outColNames, 
								new Class[]{TypeConvert.stringToClass(type), Double.class});
					}
				}else{
					outColNames = new String[]{LABELCOLNAME};
					if(predictOutPartition == null || predictOutPartition.trim().isEmpty())
						outputTableJson = new OdpsOutputData(predictOutputTableName,
								outColNames,
								new Class[]{TypeConvert.stringToClass(type)});
					else{
						predictOutPartition = predictOutPartition.trim();
						outputTableJson = new OdpsOutputData(predictOutputTableName,
								new String[]{predictOutPartition},
								outColNames,
								new Class[]{TypeConvert.stringToClass(type)});
					}
				}
			}else{
				if(isBin){
					outColNames = new String[]{LABELCOLNAME,PROBABILITYCOLNAME};
					outputTableJson = new OdpsOutputData(predictOutputTableName,
							outColNames,
							new Class[]{TypeConvert.stringToClass(type), Double.class});
				}else{
					outColNames = new String[]{LABELCOLNAME};
					outputTableJson = new OdpsOutputData(predictOutputTableName,
							outColNames,
							new Class[]{TypeConvert.stringToClass(type)});
				}
			}
			
			// Instance count is estimated from rows × columns × 10 and capped at 20000.
			int mapInstanceNum = ResourceEstimator.getInstanceNum(inputTableJson.getRowSize() * inputTableJson.getColSize() * 10.0, false);
			mapInstanceNum = mapInstanceNum > 20000 ? 20000 : mapInstanceNum;
			HashMap hm = new HashMap();
			hm.put("modelTable", modelTableJson.toJson());
			hm.put("predictTable", inputTableJson.toJson());
			hm.put("outType", c5Model.outType);
			if(isBin)
				hm.put("trueValue", labelValueToPredict);
			hm.put("outTable", outputTableJson.toJson());
			if((appendColNames == null || appendColNames.length == 0)
				&& (predictOutPartition != null && !predictOutPartition.isEmpty())){
				hm.put("outPartition", predictOutPartition);
			}
			if(c5Model.isRule){
				hm.put("isRule","1");
			}
			
			//calc resource mem
			final int cpu = 100;
			// Memory in MB is modelColSize + 512, at least 1000 and at most 10240. Example:
			// modelColSize 300 gives 812, raised to 1000.
			int mem = (int) (c5Model.modelColSize + 512);
			if(mem < 1000)
				mem = 1000;
			
			final int MAX_MEM = 1024 * 10;
			if(mem > MAX_MEM)
				mem = MAX_MEM;
			
			if(listener != null) listener.setInstanceNum(mapInstanceNum); 
			String jobName = "c5_predict";
			MRJson jsonMR = MRJsonBuilder.getC5Json(jobName, "package://odps_xlib_mrd_b/c50_predict", mapInstanceNum, cpu, mem, hm);
			String[] calcResult = new String[1];
			Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, listener);
			boolean isSuccess = (result.getStatus() == Instance.TaskStatus.Status.SUCCESS);
			if(!isSuccess){
				throw new Exception(" " + calcResult[0]);
			}
			
			// Append path: the chosen input columns and the prediction columns are combined into
			// the requested output table and partition, then the temporary table is dropped.
			if(appendColNames == null || appendColNames.length == 0){
			}else{
				String[] appendInputTables = new String[]{
						inputTableName,
						predictOutputTableName
				};
				List<String[]> allAppendNames = new ArrayList<String[]>();
				allAppendNames.add(appendColNames);
				allAppendNames.add(outColNames);
				
				List<String[]> inputPartitionsList = new ArrayList<String[]>();
				inputPartitionsList.add(inputPartitions);
				// The temporary prediction table is unpartitioned, so its partition entry is null.
				inputPartitionsList.add(null);
				
				DataTools.appendColumns(appendInputTables, allAppendNames, inputPartitionsList, false, 
						predictOutputTableOld, predictOutPartition,  listener);
				
				//drop temp table
				OdpsTable.dropTempTable(predictOutputTableName);
			}
		}catch(Exception ex){
			// On failure the temporary table is dropped only when the append path created it
			// (predictOutputTableOld set); the exception is rethrown unchanged.
			if(appendColNames == null || appendColNames.length == 0 || predictOutputTableOld == null){
			}else{
				OdpsTable.dropTempTable(predictOutputTableName);
			}
			throw ex;
		}
	}
	
	// escapes separators of the names format with a backslash; "?" (unknown value) yields null
	private static String escape(String str){
		if(str.compareTo("?") == 0)
			return null;
		// Matches a comma, colon, pipe, dot or any whitespace character.
		String patternString = "(,|:|\\||\\.|\\s)";
		Pattern pattern = Pattern.compile(patternString);
		Matcher matcher =  pattern.matcher(str);

		StringBuffer sb = new StringBuffer();
		while(matcher.find()){
			// The replacement "\\\\" is the two-character string \\, which appendReplacement turns
			// into one literal backslash before the matched character. Example: "1.5 kg" becomes
			// "1\.5\ kg".
			matcher.appendReplacement(sb, "\\\\" + matcher.group(1));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * Writes the model's names, tree-or-rules and out partitions as three local files named after
	 * the model table.
	 */
	public static void exportModel(C5Model c5Model, String outputFolderPath) throws Exception{
		if(c5Model.isFolder)
			throw new Exception(c5Model.modelTableName + "is not c5 model but c5 x-fold model, just for show information");
		
		// Models whose modelColSize is above 1024 are refused for export.
		if(c5Model.modelColSize > 1024)
			throw new Exception(c5Model.modelTableName + " is over 1000M and can not export yet!");
			
		File file = new File(outputFolderPath);
		if(!file.isDirectory())
			throw new Exception("outputFolderPath " + outputFolderPath + " is not dir");

		// Resolves the folder to an absolute path with a trailing separator before building the
		// three file names.
		outputFolderPath = file.getAbsolutePath() + File.separator;
		
		String fileNameStr = outputFolderPath + c5Model.modelTableName + ".names";
		String modelNameStr = outputFolderPath + c5Model.modelTableName + ".tree";
		String outStr = outputFolderPath + c5Model.modelTableName + ".out";
		File f1 = new File(fileNameStr);
		File f2 = new File(modelNameStr);
		File f3 = new File(outStr);
		
		// Rule-set models use the ".rules" extension instead of ".tree".
		if(c5Model.isRule){
			modelNameStr = outputFolderPath + c5Model.modelTableName + ".rules";
			f2 = new File(modelNameStr);
		}

		// Any existing target file aborts the export before anything is written, so earlier
		// exports are never partly overwritten.
		if(f1.exists())
			throw new Exception(fileNameStr + " exist.");
		if(f2.exists())
			throw new Exception(modelNameStr + " exist.");
		if(f3.exists())
			throw new Exception(outStr + " exist.");
		
		String p1 = "p=names";
		String p2 = "p=model";
		String p3 = "p=out";
		
		FileWriter fw1 = new FileWriter(f1);
		String nameStr = StatReadTable.readOdpsTable(c5Model.modelTableName, p1, 0, 1);
		fw1.write(nameStr);
		fw1.flush();
		fw1.close();
		
		FileWriter fw2 = new FileWriter(f2);
		// The model and out partitions are read up to the column counts recorded in the model.
		String modelStr = StatReadTable.readTableThread(c5Model.modelTableName, p2, 0, (int)c5Model.modelColSize);
		fw2.write(modelStr);
		fw2.flush();
		fw2.close();
		
		FileWriter fw3 = new FileWriter(f3);
		String modelStr1 = StatReadTable.readTableThread(c5Model.modelTableName, p3, 0, (int)c5Model.outColSize);
		fw3.write(modelStr1);
		fw3.flush();
		fw3.close();
	}

	/**
	 * Reports whether the table loads as a C5Model; any load failure is printed and yields false.
	 */
	public static boolean isC5Model(String modelTableName) {
		try {
			loadModel(modelTableName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public static C5Model loadModel(String tableName) throws Exception {
		return new C5Model(tableName);
	}
}

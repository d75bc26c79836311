/*
 * Trains and applies gradient-boosted tree models on ODPS tables. Each entry point validates its
 * arguments, writes model metadata, packs a delimited parameter string and runs an external MPI or
 * map-reduce executable, turning a non-success task status into an exception carrying
 * calcResult[0]. Two model kinds coexist: trainSparse and predictSparse1 store tree count, depth
 * and learning rate in the table's XLib metadata and run the pgbrt package, while trainSparseNew
 * and predictSparseNew mark the metadata as gbdt and run the gbdt package. predictSparseNew,
 * isModelNew and loadModelNew choose between the two by model class or metadata. getBeta and
 * getBeta1 search for a trees-per-group and group-count split under a cost bound, used when sizing
 * prediction jobs.
 */
package com.aliyun.odps.xlib.regression;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.classification.randomforest.Utils;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.aliyun.odps.xlib.util.XUtil;

import java.util.HashMap;

/**
 * Has no fields and every method is static, so each call builds its own inputs and shares no state
 * with other calls.
 */
public class GradBoostRegTree {

	/**
	 * Trains the pgbrt model. The matrix must be sparse and have as many rows as the one-column
	 * numeric label. One output partition is created per tree, and the tree count, depth and
	 * learning rate are saved in metadata for predictSparse1 to read back. Returns a
	 * GradBoostRegTreeModel naming the model table without loading anything from it.
	 */
	private static GradBoostRegTreeModel trainSparse(String independentMatrixName, String dependentTableName,
			String[] dependentPartitions, String dependentColName, String modelTableName, int treeDepth, int treesNum,
			double learningRate, JobEventListener jel) throws Exception {
		// The matrix and label JSON are joined by a space into one field, and later fields are
		// separated by '^'. The field order matches predictSparse1's up to the final mode flag, so
		// a change to one layout should be mirrored in the other.
		String delimiter = "^", subDelimiter = " ";

		/* 1.Arguments Check */
		if (independentMatrixName == null || dependentTableName == null || dependentColName == null
				|| modelTableName == null || independentMatrixName.isEmpty() || dependentTableName.isEmpty()
				|| dependentColName.isEmpty() || modelTableName.isEmpty())
			throw new Exception("Required parameter should not be null");
		// Learning rate must lie in (0, 1]. Unlike trainSparseNew, there is no upper bound on
		// depth or tree count here.
		if (treeDepth <= 0 || treesNum <= 0 || learningRate <= 0 || learningRate > 1)
			throw new Exception("Depth, treenum or learning rate have illegal value.");

		OdpsInputData tableJson = new OdpsInputData(independentMatrixName, true);
		OdpsInputData labelJson = new OdpsInputData(dependentTableName, dependentPartitions,
				new String[] { dependentColName });

		if (!tableJson.getType().equals("sparse")) {
			throw new Exception("The input table should be sparse matrix.");
		}
		if (tableJson.getRowSize() != labelJson.getRowSize()) {
			throw new Exception("The  number of row between train table and label do not match.");
		}
		if (labelJson.getColSize() != 1) {
			throw new Exception("Label should only have one column.");
		}
		OdpsTable tableLabelMeta = new OdpsTable(dependentTableName);
		String type = tableLabelMeta.getColTypeByName(dependentColName);
		// Only double and bigint labels pass, because the label is the regression target.
		if (!type.equals("double") && !type.equals("bigint")) {
			throw new Exception("Label type should be numeric");
		}

		// Tree i from 0 to treesNum-1 gets partition p=XUtil.formatInt(i, 6). For example,
		// treesNum 3 yields three names, for indices 0, 1 and 2.
		String[] partions = new String[treesNum];
		String partitonNamePre = "p";
		for (int i = 0; i < treesNum; i++) {
			partions[i] = partitonNamePre + "=" + XUtil.formatInt(i, 6) + "";
		}

		OdpsOutputData tableOutJson = new OdpsOutputData(modelTableName, partions, Utils.nodeTableColName,
				Utils.nodeTableType);

		// The metadata is written before the job runs, so these parameters stay on the model table
		// even if the job later fails.
		XLibMetaNode xmeta = new XLibMetaNode();
		xmeta.model = new XLibMetaModelNode();
		xmeta.model.para.put("treenum", Integer.toString(treesNum));
		xmeta.model.para.put("depth", Integer.toString(treeDepth));
		xmeta.model.para.put("lRate", Double.toString(learningRate));

		String json = XLibConstant.GSON.toJson(xmeta);
		XLibMeta.setXlibMeta(modelTableName, json);

		/* 2.Build parameters */
		StringBuilder cmdParameterBuilder = new StringBuilder();
		cmdParameterBuilder.append(tableJson.toJson());
		cmdParameterBuilder.append(subDelimiter);
		cmdParameterBuilder.append(labelJson.toJson());
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(String.valueOf(tableJson.getRowSize()));
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(String.valueOf(tableJson.getColSize()));
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(String.valueOf(treeDepth));
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(String.valueOf(treesNum));
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(learningRate);
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(tableOutJson.toJson());
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(String.valueOf(0));

		// The instance count is estimated from rows x columns x 8 x 10. Above 20000 the job is
		// refused. If it exceeds the column count, it is cut to one instance per column and memory
		// is resized to rows*88 bytes in MB plus one; for example, 1,000,000 rows gives
		// 88,000,000/1024/1024 = 83, plus 1 = 84 MB. Otherwise memory stays at 4096.
		int n_instance = ResourceEstimator.getInstanceNum(tableJson.getColSize() * tableJson.getRowSize() * 8 * 10,
				false);

		int planMemory = 4096;
		if (n_instance > 20000) {
			throw new Exception("Unable to calculate\u3002Too much data columns or too large number of the data");
		} else if (n_instance > tableJson.getColSize()) {
			n_instance = (int) (tableJson.getColSize());
			planMemory = (int) (tableJson.getRowSize() * 88 / 1024 / 1024 + 1);
		}

		// Rejects any planMemory outside 1..20480 MB.
		if (planMemory > 20 * 1024 || planMemory <= 0) {
			throw new Exception("The size of the data exceeds the scale.");
		}

		if (jel != null) {
			jel.setInstanceNum(n_instance);
		}
		/* 2.Execute */
		String[] calcResult = new String[1];
		// Blocks until the MPI task ends. On failure, the text left in calcResult[0] becomes the
		// exception message.
		Instance.TaskStatus status = MPIExecutor.syncExec("pgbrt_train", cmdParameterBuilder.toString(), 100, planMemory,
				n_instance, "package://odps_xlib_mpid_a/mpipgbrtexe", calcResult, jel, System.out);

		if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception(calcResult[0]);
		}
		/* 3.Get result and return */
		return new GradBoostRegTreeModel(modelTableName);
	}

	/**
	 * Predicts with a pgbrt model. It reads tree count, depth and learning rate from the model
	 * table's metadata, rejects missing or non-positive values, and runs the pgbrt package in
	 * predict mode, writing a single Double column y_var.
	 */
	private static void predictSparse1(String inputMatrixName, GradBoostRegTreeModel model, String outputTableName,
			String outputPartition, JobEventListener jel) throws Exception {
		String delimiter = "^", subDelimiter = " ";
		if (inputMatrixName == null || model == null || model.getModelTableName() == null || outputTableName == null
				|| inputMatrixName.isEmpty() || outputTableName.isEmpty() || model.getModelTableName().isEmpty()) {
			throw new Exception("Required parameter should not be null.");
		}

		String json = XLibMeta.getXlibMeta(model.getModelTableName());
		XLibMetaNode xmeta = XLibConstant.GSON.fromJson(json, XLibMetaNode.class);

		if (xmeta.model.name != XLibMetaModelNode.ModelName.rf) {
			throw new Exception("" + model + " is not gbrt model.");
		}

		String treeStr = xmeta.model.para.get("treenum");
		if (treeStr == null || treeStr.isEmpty()) {
			throw new Exception("" + model + "is not gbrt.");
		}
		String depthStr = xmeta.model.para.get("depth");
		if (depthStr == null || depthStr.isEmpty()) {
			throw new Exception("" + model + "is not gbrt.");
		}
		String learningRateStr = xmeta.model.para.get("lRate");
		if (learningRateStr == null || learningRateStr.isEmpty()) {
			throw new Exception("" + model + "is not gbrt.");
		}

		// A malformed metadata value makes parseInt or parseDouble throw NumberFormatException
		// before any job is started.
		int depth = Integer.parseInt(depthStr);
		int ntrees = Integer.parseInt(treeStr);
		if (depth <= 0 || ntrees <= 0) {
			throw new Exception("" + model + "is not right.");
		}
		double learningRate = Double.parseDouble(learningRateStr);

		StringBuilder cmdParameterBuilder = new StringBuilder();

		OdpsInputData tableJson = new OdpsInputData(inputMatrixName, true);
		OdpsInputData tableModelJson = new OdpsInputData(model.getModelTableName());
		OdpsOutputData tableOutJson = null;
		// A blank or whitespace-only partition counts as no partition. Otherwise the trimmed value
		// is used in the output spec and also appended as the optional last parameter field.
		if (outputPartition != null && !outputPartition.trim().isEmpty()) {
			outputPartition = outputPartition.trim();
			tableOutJson = new OdpsOutputData(outputTableName, new String[] { outputPartition },
					new String[] { "y_var" }, new Class[] { Double.class });
		} else {
			tableOutJson = new OdpsOutputData(outputTableName, new String[] { "y_var" }, new Class[] { Double.class });
		}

		cmdParameterBuilder.append(tableJson.toJson());
		cmdParameterBuilder.append(subDelimiter);
		cmdParameterBuilder.append(tableModelJson.toJson());
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(String.valueOf(tableJson.getRowSize()));
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(String.valueOf(tableJson.getColSize()));
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(String.valueOf(depth));
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(String.valueOf(ntrees));
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(learningRate);
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(tableOutJson.toJson());
		cmdParameterBuilder.append(delimiter);
		// The mode flag is 1 here and 0 in trainSparse. Both calls use the same mpipgbrtexe
		// package under different task names.
		cmdParameterBuilder.append(String.valueOf(1));

		if (outputPartition != null && !outputPartition.isEmpty()) {
			cmdParameterBuilder.append(delimiter);
			cmdParameterBuilder.append(outputPartition);
		}

		int n_instance = ResourceEstimator.getInstanceNum(tableJson.getColSize() * tableJson.getRowSize() * 8 * 10,
				false);
		// Prediction caps instances at 5000 and keeps memory at 4096 MB, rather than limiting to
		// the column count as training does.
		if (n_instance > 20000) {
			throw new Exception("Unable to calculate\u3002Too much data columns or too large number of the data");
		} else if (n_instance > 5000) {
			n_instance = 5000;
		}

		if (jel != null) {
			jel.setInstanceNum(n_instance);
		}
		/* 2.Execute */
		String[] calcResult = new String[1];
		Instance.TaskStatus status = MPIExecutor.syncExec("pgbrt_predict", cmdParameterBuilder.toString(), 100, 4096,
				n_instance, "package://odps_xlib_mpid_a/mpipgbrtexe", calcResult, jel, System.out);

		if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception(calcResult[0]);
		}

	}

	/**
	 * Converts the boolean feature-type flags to a comma list, with 1 for true and 0 for false;
	 * for example, {true, false, true} becomes "1,0,1". A null or empty array passes null, so the
	 * private overload defaults every column to 1.
	 */
	public static GradBoostTreeModel trainSparseNew(String independentMatrixName, String dependentTableName,
			String[] dependentPartitions, String dependentColName, String modelTableName, boolean[] colTypes,
			String lostFuncStr, int treeDepth, int treesNum, double learningRate, long minSampleLeaf,
			JobEventListener jel) throws Exception {

		String colTypesStr = null;
		if (colTypes == null || colTypes.length == 0) {
			colTypesStr = null;
		} else {
			colTypesStr = new String();
			for (int i = 0; i < colTypes.length; i++) {
				if (i == 0) {
					if (colTypes[i] == true)
						colTypesStr += "1";
					else
						colTypesStr += "0";
				} else {
					if (colTypes[i] == true)
						colTypesStr += ",1";
					else
						colTypesStr += ",0";
				}
			}
		}
		return trainSparseNew(independentMatrixName, dependentTableName, dependentPartitions, dependentColName,
				modelTableName, colTypesStr, lostFuncStr, treeDepth, treesNum, learningRate, minSampleLeaf, jel);
	}

	/**
	 * Trains a gbdt model with log loss ("blr", classification) or least squares ("ls",
	 * regression). It checks ranges and label type, requires one 0/1 type per matrix column,
	 * writes metadata naming the model gbdt and runs the gbdt package. The returned
	 * GradBoostTreeModel is not loaded.
	 */
	private static GradBoostTreeModel trainSparseNew(String independentMatrixName, String dependentTableName,
			String[] dependentPartitions, String dependentColName, String modelTableName, String colTypes,
			String lostFuncStr, int treeDepth, int treesNum, double learningRate, long minSampleLeaf,
			JobEventListener jel) throws Exception {
		String delimiter = String.valueOf((char) 1);
		int isRegression = -1;
		int lostfunc = -1;

		/* 1.Arguments Check */
		if (independentMatrixName == null || dependentTableName == null || dependentColName == null
				|| modelTableName == null || lostFuncStr == null || independentMatrixName.isEmpty()
				|| dependentTableName.isEmpty() || dependentColName.isEmpty() || modelTableName.isEmpty()
				|| lostFuncStr.isEmpty())
			throw new Exception("Required parameter should not be null");

		// Both codes are set together: blr gives isRegression 0 and lostfunc 0, and ls gives 1 and
		// 1. Any other string is rejected before any table is opened.
		if (lostFuncStr.equals("blr")) {
			isRegression = 0;
			lostfunc = 0;// log loss
		} else if (lostFuncStr.equals("ls")) {
			isRegression = 1;
			lostfunc = 1;// ls
		} else {
			throw new Exception("Unsupport lost func.");
		}

		// Accepted ranges are depth 1..20, tree count 1..5000, minSampleLeaf of at least 1, and
		// learning rate in (0, 1].
		if (treeDepth <= 0 || treeDepth > 20 || treesNum <= 0 || treesNum > 5000 || minSampleLeaf <= 0
				|| learningRate <= 0 || learningRate > 1) {
			throw new Exception("Depth, treenum or learning rate have illegal value.");
		}

		/* 1.1 check regression model label type is numberic */
		if (isRegression == 1) {
			// Regression labels must be double or bigint.
			OdpsTable tableLabelMeta = new OdpsTable(dependentTableName);
			String type = tableLabelMeta.getColTypeByName(dependentColName);
			if (!type.equals("double") && !type.equals("bigint")) {
				throw new Exception("Label type should be numeric");
			}
		} else {
			// Classification labels may be of any type except datetime.
			OdpsTable tableLabelMeta = new OdpsTable(dependentTableName);
			String type = tableLabelMeta.getColTypeByName(dependentColName);
			if (type.equals("datetime")) {
				throw new Exception("Label type should not be datatime");
			}

		}
		/* 1.2 Arguments Check */
		OdpsInputData tableJson = new OdpsInputData(independentMatrixName, true);
		OdpsInputData labelJson = new OdpsInputData(dependentTableName, dependentPartitions,
				new String[] { dependentColName });
		if (!tableJson.getType().equals("sparse")) {
			throw new Exception("The input table should be sparse matrix.");
		}
		if (tableJson.getRowSize() != labelJson.getRowSize()) {
			throw new Exception("The  number of row between train table and label do not match.");
		}
		if (labelJson.getColSize() != 1) {
			throw new Exception("Label should only have one column.");
		}
		// Missing types default to 1 for every column; for example, three columns give "1,1,1". A
		// supplied list must have exactly getColSize() entries, each the exact string 0 or 1, so
		// "1, 0" with a space fails.
		if (colTypes == null || colTypes.isEmpty()) {
			colTypes = new String();
			for (int i = 0; i < tableJson.getColSize(); i++) {
				if (i == 0) {
					colTypes += "1";
				} else {
					colTypes += ",1";
				}
			}
		} else {
			String[] colTypesEnum = colTypes.split(",");
			if (colTypesEnum.length != tableJson.getColSize()) {
				throw new Exception("Each feature will need to specify the type.");
			}
			for (int i = 0; i < colTypesEnum.length; i++) {
				if (!colTypesEnum[i].equals("0") && !colTypesEnum[i].equals("1")) {
					throw new Exception("Column types is not valid.");
				}
			}
		}

		/* 2. set output info */
		String[] partions = new String[treesNum + 1];
		String partitonNamePre = "p";
		// Index 0 is the p=conf partition, and tree t (counted from 0) goes to index t+1, named
		// with XUtil.formatInt(t, 6). So treesNum 2 yields p=conf plus two tree partitions.
		partions[0] = partitonNamePre + "=conf";
		for (int i = 1; i < treesNum + 1; i++) {
			partions[i] = partitonNamePre + "=" + XUtil.formatInt(i - 1, 6) + "";
		}

		OdpsOutputData tableOutJson = new OdpsOutputData(modelTableName, partions, Utils.nodeTableColName,
				Utils.nodeTableType);

		/* 3. set xlib meta */
		XLibMetaNode xmeta = new XLibMetaNode();
		xmeta.model = new XLibMetaModelNode();
		// Only the model name gbdt is recorded. Unlike trainSparse, no tree parameters go into the
		// metadata.
		xmeta.model.name = XLibMetaModelNode.ModelName.gbdt;

		/* 4. build parameters */
		String json = XLibConstant.GSON.toJson(xmeta);
		XLibMeta.setXlibMeta(modelTableName, json);

		StringBuilder cmdParameterBuilder = new StringBuilder();
		// The order is fixed: matrix JSON, the literal 2, column types, label JSON, isRegression,
		// output JSON, lostfunc, learning rate, columns, rows, trees, depth, and minSampleLeaf.
		cmdParameterBuilder.append(tableJson.toJson());
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(String.valueOf(2));
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(colTypes);
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(labelJson.toJson());
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(String.valueOf(isRegression));
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(tableOutJson.toJson());
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(String.valueOf(lostfunc));
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(String.valueOf(learningRate));
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(String.valueOf(tableJson.getColSize()));
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(String.valueOf(tableJson.getRowSize()));
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(String.valueOf(treesNum));
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(String.valueOf(treeDepth));
		cmdParameterBuilder.append(delimiter);
		cmdParameterBuilder.append(String.valueOf(minSampleLeaf));

		/* 5. set resource */
		int n_instance = ResourceEstimator.getInstanceNum(tableJson.getColSize() * tableJson.getRowSize() * 8 * 10,
				false);
		// Sizing matches trainSparse: refuse above 20000 instances, otherwise cap at one instance
		// per column with memory of rows*88 bytes in MB plus one, and accept only 1..20480 MB.
		int planMemory = 4096;
		if (n_instance > 20000) {
			throw new Exception("Unable to calculate\u3002Too much data columns or too large number of the data");
		} else if (n_instance > tableJson.getColSize()) {
			n_instance = (int) (tableJson.getColSize());
			planMemory = (int) (tableJson.getRowSize() * 88 / 1024 / 1024 + 1);
		}

		if (planMemory > 20 * 1024 || planMemory <= 0) {
			throw new Exception("The size of the data exceeds the scale.");
		}

		if (jel != null) {
			jel.setInstanceNum(n_instance);
		}

		/* 6.Execute */
		String[] calcResult = new String[1];
		Instance.TaskStatus status = MPIExecutor.syncExec("gbdt_train", cmdParameterBuilder.toString(), 100, planMemory,
				n_instance, "package://odps_xlib_mpid_a/mpigbdtexe", calcResult, jel, System.out);

		if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception(calcResult[0]);
		}

		/* 7.Get result and return */
		return new GradBoostTreeModel(modelTableName);
	}

	/**
	 * Searches splits (i, j) to minimise the cost cfileNum*treeNum/i + treeNum*j, with j running
	 * below 20000*i/treeNum. If the split already in betas costs under 1,000,000, it is kept
	 * unchanged. Otherwise the cheapest split is written back, or an exception is thrown if even
	 * that reaches 1,000,000. betas[0] must be non-zero.
	 */
	public static void getBeta(int[] betas, int treeNum, long nonZeroNum) throws Exception {
		// Uses integer division by 2^30. For example, 10^9 non-zeros give 8e9/1073741824 = 7, and
		// fewer than 134,217,728 non-zeros give 0, which leaves only the treeNum*j term.
		long cfileNum = nonZeroNum * 8 / 1024 / 1024 / 1024;
		long P = 1000000L;
		long targetP = P, targetPTmp = -1;
		int xtmp = -1, betatmp = -1;
		// Example: cfileNum 7, treeNum 100 and betas {1, 50} cost 700 + 5000 = 5700. That is below
		// P, so the method returns at once.
		targetPTmp = cfileNum * treeNum / betas[0] + treeNum * betas[1];
		if (targetPTmp < P)
			return;
		for (int i = 1; i <= treeNum; i++) {
			for (int j = 1; j < 20000 * i / treeNum; j++) {
				targetPTmp = cfileNum * treeNum / i + (long) treeNum * j;
				if (targetPTmp < targetP) {
					targetP = targetPTmp;
					xtmp = i;
					betatmp = j;
				}
			}
		}
		if (targetP >= P)
			throw new Exception("Use too many resources, please slicing the data or reduce the tree num.");
		betas[0] = xtmp;
		betas[1] = betatmp;
	}

	/**
	 * Works like getBeta, but among splits costing under 1,000,000 it picks the one that maximises
	 * the integer value treeNum/i*j. The first maximum found wins ties. If no split qualifies,
	 * xtmp stays -1 and the exception is thrown.
	 */
	public static void getBeta1(int[] betas, int treeNum, long nonZeroNum) throws Exception {
		long cfileNum = nonZeroNum * 8 / 1024 / 1024 / 1024;
		long P = 1000000L;
		long targetIns = -1;
		long targetInsTmp = -1;
		long targetPTmp = -1;
		int xtmp = -1, betatmp = -1;
		targetPTmp = cfileNum * treeNum / betas[0] + (long) treeNum * betas[1];
		if (targetPTmp < P)
			return;
		for (int i = 1; i <= treeNum; i++) {
			for (int j = 1; j < 20000 * i / treeNum; j++) {
				targetPTmp = cfileNum * treeNum / i + (long) treeNum * j;
				// Example: treeNum 100, i 4 and j 500 give 25*500 = 12500. Here the j bound
				// 20000*i/treeNum is 800, so j runs up to 799.
				targetInsTmp = (long) treeNum / i * j;
				if (targetPTmp < P && targetInsTmp > targetIns) {
					targetIns = targetInsTmp;
					xtmp = i;
					betatmp = j;
				}
			}
		}
		if (xtmp < 0)
			throw new Exception("Use too many resources, please slicing the data or reduce the tree num.");
		betas[0] = xtmp;
		betas[1] = betatmp;
	}

	/**
	 * Sends a GradBoostRegTreeModel to predictSparse1; otherwise predicts with a
	 * GradBoostTreeModel through a map-reduce job. Trees are split into treeGroupNum groups and
	 * rows into groupNum groups, giving treeGroupNum*groupNum map instances plus
	 * oneGroupReducerNum reducers per row group. A non-empty labelValueToPredict adds a
	 * probability column for classification.
	 */
	public static void predictSparseNew(String inputMatrixName, RegressionModelInterface modelInterface,
			String outputTableName, String outputPartition, String labelValueToPredict, JobEventListener jel)
			throws Exception {
		if (modelInterface == null)
			throw new Exception("Model should not be null.");

		if (modelInterface instanceof GradBoostRegTreeModel) {
			predictSparse1(inputMatrixName, (GradBoostRegTreeModel) modelInterface, outputTableName, outputPartition,
					jel);
			return;
		}

		if (!(modelInterface instanceof GradBoostTreeModel)) {
			throw new Exception("Model should be GradBoostRegTreeModel or GradBoostTreeModel.");
		}

		GradBoostTreeModel model = (GradBoostTreeModel) modelInterface;

		if (inputMatrixName == null || inputMatrixName.isEmpty())
			throw new Exception("Input matrix should not be null.");

		if (!isModelNew(model.getModelTableName()))
			throw new Exception("Model should be gbdt model.");

		if (outputTableName == null || outputTableName.isEmpty())
			throw new Exception("Output table name should not be null.");

		boolean isProb = !(labelValueToPredict == null || labelValueToPredict.isEmpty());

		// Tree count, depth, regression flag and label class all come from the loaded model, so
		// the model is loaded only when isLoad is still false.
		if (!model.isLoad)
			model.load();
		int ntrees = model.getnEstimators();
		int depth = model.getMaxDepth();
		if (depth <= 0 || ntrees <= 0) {
			throw new Exception("" + model + "is not right.");
		}

		model.getLearingRate();

		OdpsInputData tableJson = new OdpsInputData(inputMatrixName, true);
		OdpsInputData tableModelJson = new OdpsInputData(model.getModelTableName());
		OdpsOutputData tableOutJson = null;

		// Regression writes one Double column, y_var. Classification writes conclusion typed as
		// the model's label class, plus a Double probability when isProb is set. The trimmed
		// partition, if any, is also passed on as OutTablePartition.
		if (outputPartition != null && !outputPartition.trim().isEmpty()) {
			outputPartition = outputPartition.trim();

			if (model.getIsRegression() == 1) {
				tableOutJson = new OdpsOutputData(outputTableName, new String[] { outputPartition },
						new String[] { "y_var" }, new Class[] { Double.class });
			} else {
				if (!isProb)
					tableOutJson = new OdpsOutputData(outputTableName, new String[] { outputPartition },
							new String[] { "conclusion" }, new Class[] { model.getLabelClass() });
				else
					tableOutJson = new OdpsOutputData(outputTableName, new String[] { outputPartition },
							new String[] { "conclusion", "probability" },
							new Class[] { model.getLabelClass(), Double.class });
			}

		} else {
			if (model.getIsRegression() == 1) {
				tableOutJson = new OdpsOutputData(outputTableName, new String[] { "y_var" },
						new Class[] { Double.class });
			} else {
				if (!isProb)
					tableOutJson = new OdpsOutputData(outputTableName, new String[] { "conclusion" },
							new Class[] { model.getLabelClass() });
				else
					tableOutJson = new OdpsOutputData(outputTableName, new String[] { "conclusion", "probability" },
							new Class[] { model.getLabelClass(), Double.class });
			}

		}

		// groupNum starts as the estimator's instance count for rows x columns x 8 and is later
		// used as the number of row groups.
		int groupNum = ResourceEstimator.getInstanceNum(tableJson.getRowSize() * tableJson.getColSize() * 8, false);
		// Each tree is sized as 2^depth nodes of 400 doubles. Depth 10 gives 1024*400*8 =
		// 3,276,800 bytes, so a 4 GiB instance holds 4294967296/3276800 = 1310 trees. If a single
		// tree exceeds 4 GiB, the count is forced to 1.
		long singleTreeNodeNum = (long) Math.ceil(Math.pow(2.0, depth));
		long singleTreeMem = singleTreeNodeNum * 400 * 8;// Node : 400 Double
		long memMax = 4 * 1024 * 1024 * 1024L;
		long oneInstanceTreeNum = memMax / singleTreeMem;
		if (oneInstanceTreeNum == 0)
			oneInstanceTreeNum = 1;

		// Uses ceiling division: 3000 trees at 1310 per instance gives 2 with remainder 380, so
		// there are 3 tree groups.
		long treeGroupNum = ntrees / oneInstanceTreeNum;
		if (ntrees % oneInstanceTreeNum != 0)
			treeGroupNum += 1;

		// Above MAX_MAP_COUNT, the map count is rounded down to a multiple of treeGroupNum so that
		// dividing back gives a whole groupNum. For example, a limit of 10000 with 3 tree groups
		// gives 3333*3 = 9999 maps and 3333 row groups.
		int mapInstanceNum = (int) (treeGroupNum * groupNum);
		if (treeGroupNum > 20000) {
			throw new Exception("Tree num is out of scale. please reduce the tree num.");
		} else if (mapInstanceNum > XLibConstant.MAX_MAP_COUNT) {
			mapInstanceNum = (int) (XLibConstant.MAX_MAP_COUNT / treeGroupNum) * (int) treeGroupNum;
		}

		groupNum = (int) (mapInstanceNum / treeGroupNum);

		// betas starts as {trees per group, row groups}, and betasTmp keeps a copy. getBeta1
		// either leaves betas untouched or replaces it; if getBeta1 throws, betas is set to {1,
		// 1}.
		int[] betas = new int[2];
		int[] betasTmp = new int[2];
		betas[0] = (int) (ntrees / treeGroupNum);
		betas[1] = groupNum;
		betasTmp[0] = betas[0];
		betasTmp[1] = betas[1];

		try {
			getBeta1(betas, ntrees, tableJson.getRowSize() * tableJson.getColSize());
		} catch (Exception ex) {
			betas[0] = 1;
			betas[1] = 1;
		}

		// The new split is applied only when both entries changed. treeGroupNum becomes
		// ntrees/betas[0], clamped to 1..ntrees, and maps are rounded to a multiple of it under a
		// fixed 20000. For example, {1000, 2} replaced by {1, 1} with ntrees 3000 gives 3000 tree
		// groups, 3000 maps and 1 row group.
		if (betas[0] != betasTmp[0] && betas[1] != betasTmp[1]) {
			treeGroupNum = ntrees / betas[0];
			groupNum = betas[1];
			if (treeGroupNum > ntrees) {
				treeGroupNum = ntrees;
			} else if (treeGroupNum == 0)
				treeGroupNum = 1;

			mapInstanceNum = (int) (treeGroupNum * groupNum);
			if (treeGroupNum > 20000) {
				throw new Exception("Tree num is out of scale. please reduce the tree num.");
			} else if (mapInstanceNum > 20000) {
				mapInstanceNum = (int) (20000 / treeGroupNum) * (int) treeGroupNum;
			}
			groupNum = (int) (mapInstanceNum / treeGroupNum);
		}

		int oneGroupReducerNum = (int) treeGroupNum;

		// Reducers per row group start at treeGroupNum but drop to ceil(rows/groupNum/10) when
		// that exceeds the rows per group. For example, 50 rows, 5 row groups and 30 tree groups
		// give ceil(1.0) = 1 reducer per group, 5 in total.
		if (oneGroupReducerNum > tableJson.getRowSize() / groupNum) {
			oneGroupReducerNum = (int) Math.ceil((double) tableJson.getRowSize() / groupNum / 10);
		}

		int reduceInstanceNum = oneGroupReducerNum * groupNum;

		// hm carries the grouping and input settings, and hr carries the model, output and
		// probability settings. TreeGroupNum is stored as a long, while the other values are
		// strings.
		HashMap hm = new HashMap();
		hm.put("TreeGroupNum", treeGroupNum);
		hm.put("ReducerNum", String.valueOf(reduceInstanceNum));
		hm.put("OneGroupReducerNum", String.valueOf(oneGroupReducerNum));
		hm.put("InputTable", String.valueOf(tableJson.toJson()));
		hm.put("FeatureNum", String.valueOf(tableJson.getColSize()));
		hm.put("ModelTable", tableModelJson.toJson());

		HashMap hr = new HashMap();
		hr.put("ModelTable", tableModelJson.toJson());
		hr.put("OutTable", tableOutJson.toJson());
		if (outputPartition != null && !outputPartition.isEmpty()) {
			hr.put("OutTablePartition", outputPartition);
		}
		hr.put("IsOutProb", String.valueOf(isProb));
		if (isProb) {
			hr.put("TrueType", labelValueToPredict);
		}

		// Each instance is given memMax/1024/1024 = 4096 MB, the same 4 GiB used above to fit
		// trees per instance.
		MRJson mrJson = MRJsonBuilder.getSMRJson("gbdt_predict_mr", "package://odps_xlib_mpid_a/mpigbdtexe",
				mapInstanceNum, reduceInstanceNum, hm, hr, "GBDTPredictMapTask", "GBDTPredictReduceTask", 100,
				(int) (memMax / 1024 / 1024));

		if (jel != null) {
			// The listener receives the combined map and reduce instance count before the blocking
			// run.
			jel.setInstanceNum(mapInstanceNum + reduceInstanceNum);
		}
		String[] calcResult = new String[1];
		Instance.TaskStatus result = XLibExecutor.syncExec(mrJson, calcResult, jel);
		boolean isSuccess = (result.getStatus() == Instance.TaskStatus.Status.SUCCESS);
		if (!isSuccess) {
			throw new Exception(" " + calcResult[0]);
		}
	}

	private static boolean isModel(String tableName) throws Exception {
		XLibMetaNode xmeta = Utils.getXlibMeta(tableName);

		return Utils.isGBRTModel(xmeta);
	}

	/**
	 * Accepts either kind: gbdt metadata, or the gbrt check made in isModel. The metadata is read
	 * here and read again inside isModel.
	 */
	public static boolean isModelNew(String tableName) throws Exception {
		XLibMetaNode xmeta = Utils.getXlibMeta(tableName);
		return Utils.isGBDTModel(xmeta) || isModel(tableName);
	}

	/**
	 * Returns a loaded GradBoostTreeModel for gbdt metadata, and otherwise a GradBoostRegTreeModel
	 * from loadModel, which is constructed but not loaded. The gbdt branch wins when both checks
	 * pass.
	 */
	public static RegressionModelInterface loadModelNew(String tableName) throws Exception {

		XLibMetaNode xmeta = Utils.getXlibMeta(tableName);
		if (!(Utils.isGBDTModel(xmeta) || isModel(tableName))) {
			throw new Exception("model must be gbrt model");
		} else if (Utils.isGBDTModel(xmeta)) {
			GradBoostTreeModel gbdtModel = new GradBoostTreeModel(tableName);
			gbdtModel.load();
			return gbdtModel;
		} else {
			return loadModel(tableName);
		}
	}

	/**
	 * Repeats the gbrt check, so this helper refuses other tables even when reached directly.
	 */
	private static GradBoostRegTreeModel loadModel(String tableName) throws Exception {
		if (!isModel(tableName)) {
			throw new Exception("model must be gbrt model");
		}
		return new GradBoostRegTreeModel(tableName);

	}

}

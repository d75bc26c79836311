/*
 * Trains and applies a tensor factorization stored in a partitioned model table. train checks its
 * inputs and turns the raw tuples into integer-indexed tuples through a value-to-index map, either
 * built fresh or taken from an earlier model. trainIndexTuple then runs an MPI job that writes one
 * factor partition per mode, plus a lamda partition, into a temporary table. train builds the
 * model table from those factors and the map, copies the lamda row, and stores a CommonPara JSON
 * row and a gigatensor meta tag. predict reads that tag and CommonPara back, sizes a map job from
 * the factor dimensions and submits it.
 */
package com.aliyun.odps.xlib.tensor;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.MPIJobParametersTool;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.dataproc.DataConvert;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.aliyun.odps.xlib.util.XUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/*
 * Tensor factorization (GigaTensor) on tables: training runs as an MPI job,
 * prediction as a Fuxi map job.
 */
public class GigaTensor {

	/**
	 * Trains with no starting factors: a null initUModelTable makes train build a new index map
	 * and read the mode sizes from it.
	 */
	public static void train(String inputTupleTableName, String[] modeColNames, String valColName, int coreRank, int maxIterNumber,
			double epsilon, String modelTableName) throws Exception {
		train(inputTupleTableName, null, modeColNames, valColName, coreRank, maxIterNumber, epsilon, modelTableName);
	}

	/**
	 * When initUModelTable names an earlier model, its map and mode sizes are reused, and coreRank
	 * must equal the rank stored there; otherwise coreRank must be at least 1. The target model
	 * table must not exist yet, so a rerun into the same name fails.
	 */
	public static void train(String inputTupleTableName, String initUModelTable, String[] modeColNames, String valColname,
			int coreRank, int maxIterNumber, double epsilon, String modelTableName) throws Exception {
		if (modeColNames.length < 2) {
			throw new Exception("mod num must be larger than 1!");
		}
		if (maxIterNumber <= 0) {
			throw new Exception("maxIterNumber must be larger than 0!");
		}
		if (epsilon < 0.0) {
			throw new Exception("epsilon must be larger than 0!");
		}
		if (OdpsTable.exists(modelTableName)) {
			throw new Exception("modelTable already exsit!");
		}

		OdpsTable otable = new OdpsTable(inputTupleTableName);
		if (otable.getColClassByName(valColname) != Double.class) {
			throw new Exception("valColName must be double type!");
		}

		// Temporary tables for the indexed tuples, the value-to-index map and the MPI factor
		// output; tmpMapTable is filled only when no initial model is given.
		String tmpIndexTupleTable = XLibSession.getTempTableName();
		String tmpMapTable = XLibSession.getTempTableName();
		String tmpUTable = XLibSession.getTempTableName();

		// With an initial model, the input values are indexed through that model's stored map
		// rather than a new one.
		if (initUModelTable != null && !initUModelTable.equals("")) {
			DataConvert.tupleWithMapToIndexedTuple(inputTupleTableName, valColname, modeColNames, initUModelTable,
					tmpIndexTupleTable);
		} else {
			DataConvert.tupleToIndexedTupleWithMap(inputTupleTableName, valColname, modeColNames, tmpMapTable,
					tmpIndexTupleTable);
		}
		// 2 MPI algorithm
		long[] modRanks = new long[modeColNames.length];

		if (initUModelTable != null && !initUModelTable.equals("")) {
			CommonPara cp = new CommonPara();
			cp.Load(initUModelTable);
			if (coreRank != cp.coreRank) {
				throw new Exception("core rank not equal with init u");
			}
			modRanks = cp.modRanks;
		} else {
			if (coreRank < 1) {
				throw new Exception("coreRank must larger than 0!");
			}
			modRanks = TensorUtil.getModRanks(tmpMapTable, modeColNames.length);
		}
		trainIndexTuple(tmpIndexTupleTable, initUModelTable, modeColNames, valColname, modRanks, coreRank, maxIterNumber, epsilon,
				tmpUTable);

		// The map source given to makeModel is the same one the tuples were indexed with: the
		// initial model table or tmpMapTable.
		if (initUModelTable != null && !initUModelTable.equals("")) {
			TensorUtil.makeModel(modeColNames.length, tmpUTable, initUModelTable, modelTableName);
		} else {
			TensorUtil.makeModel(modeColNames.length, tmpUTable, tmpMapTable, modelTableName);
		}
		addLamda(tmpUTable, coreRank, modRanks.length, modelTableName);
		// Records the mode column names with their source types, the value column and the mode
		// sizes; predict loads these to rebuild its schemas.
		CommonPara cp = new CommonPara();
		cp.coreRank = coreRank;
		cp.modColTypes = new String[modeColNames.length];
		for (int i = 0; i < cp.modColTypes.length; i++) {
			cp.modColTypes[i] = otable.getColTypeByName(modeColNames[i]);
		}
		cp.modColnames = modeColNames;
		cp.modRanks = modRanks;
		cp.valColName = valColname;
		cp.valColType = "double";
		cp.Write(modelTableName);
		setModelMeta(modelTableName);
	}

	public static void predict(String modelTable, String predictTable, String[] inputPartitions, String outTable,
			String outputPartition) throws Exception {

		XLibMetaNode xlibMeta = getModelMeta(modelTable);
		if (xlibMeta.model.name != XLibMetaModelNode.ModelName.gigatensor) {

			throw new Exception("model is not giga tensor model!");
		}

		CommonPara cp = new CommonPara();
		cp.Load(modelTable);

		// Factor columns sit at indices 5 to 4+coreRank, after the five generic columns, as
		// CommonPara.Write lays them out; coreRank 3 gives columns 5, 6 and 7.
		int[] modelIdx = new int[cp.coreRank];
		for (int i = 0; i < cp.coreRank; i++) {
			modelIdx[i] = 5 + i;
		}

		OdpsInputData inputModel = new OdpsInputData(modelTable, null, modelIdx);
		OdpsInputData inputPredict = new OdpsInputData(predictTable, inputPartitions, cp.modColnames);
		OdpsInputData inputMap = new OdpsInputData(modelTable, null, new String[] { "stringvalue", "longvalue", "doublevalue",
				"datevalue", "booleanvalue" });
		OdpsTable ot = new OdpsTable(predictTable);
		// Output schema is each mode column with its type in predictTable, then a double
		// tensor_yval; a mode column missing from predictTable yields a null class and stops the
		// call.
		String[] rcolNames = new String[cp.modColnames.length + 1];
		@SuppressWarnings("rawtypes")
		Class[] rcolTypes = new Class[cp.modColnames.length + 1];
		for (int i = 0; i < cp.modColnames.length; i++) {
			rcolNames[i] = cp.modColnames[i];
			rcolTypes[i] = ot.getColClassByName(cp.modColnames[i]);
			if (rcolTypes[i] == null) {
				throw new Exception("PredictTable ColNames and Model ColNames Not Match!");
			}
		}
		rcolNames[cp.modColnames.length] = "tensor_yval";
		rcolTypes[cp.modColnames.length] = Double.class;

		OdpsOutputData outputPredictResult = null;

		if (outputPartition != null && !outputPartition.equals("")) {
			String[] outputParts = new String[] { outputPartition };
			outputPredictResult = new OdpsOutputData(outTable, outputParts, rcolNames, rcolTypes);
		} else {
			outputPredictResult = new OdpsOutputData(outTable, null, rcolNames, rcolTypes);
		}
		String modRanksStr = "";
		for (int i = 0; i < cp.modRanks.length; i++) {
			modRanksStr += String.valueOf(cp.modRanks[i]);
			if (i != cp.modRanks.length - 1) {
				modRanksStr = modRanksStr + ",";
			}
		}
		int usageCPU = 100;
		int usageMemory = 2000; // 2000MB
		long resourceMemory = 0;
		// Memory estimate in bytes is 8 per factor entry over all modes, plus one more copy of the
		// largest mode's factor. For modRanks {1000, 2000} and coreRank 10 that is 80,000 +
		// 160,000 + 160,000 = 400,000 bytes, under 1 MB, so the 2000 MB floor is kept.
		for (int i = 0; i < cp.modRanks.length; i++) {
			resourceMemory += cp.modRanks[i] * cp.coreRank * 8;
		}
		long maxModRank = cp.modRanks[0];
		for (int i = 1; i < cp.modRanks.length; i++) {
			if (cp.modRanks[i] > maxModRank) {
				maxModRank = cp.modRanks[i];
			}
		}
		resourceMemory += maxModRank * cp.coreRank * 8;
		if (resourceMemory < Integer.MIN_VALUE) {
			resourceMemory = Integer.MIN_VALUE;
		}
		usageMemory = (int) Math.max(usageMemory, resourceMemory / 1024 / 1024);

		long dataSize = inputPredict.getRowSize() * inputPredict.getColSize() * 8L;
		int instanceCount = ResourceEstimator.getInstanceNum(dataSize, false);
		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = "giga_tensor_predict";
		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.Parameters.put("InstanceCount", instanceCount);
		mapTask.Parameters.put("TensorModel", inputModel.toJson());
		mapTask.Parameters.put("MapTable", inputMap.toJson());
		mapTask.Parameters.put("PredictTable", inputPredict.toJson());

		mapTask.Parameters.put("OutTable", outputPredictResult.toJson());
		if (outputPartition != null && !outputPartition.equals("")) {
			mapTask.Parameters.put("outputPartition", outputPartition);
		}
		mapTask.Parameters.put("ModRanks", modRanksStr);
		mapTask.Parameters.put("Dim", String.valueOf(cp.coreRank));
		mapTask.Parameters.put("/SetLimit/core", "unlimited");
		mapTask.InstanceCount = instanceCount;
		mapTask.ExecutableUri = "package://odps_xlib_mpid_b/giga_tensor_predict";
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 1;
		mapTask.TaskWorkerClassName = "GigaTensorMapTask";

		mj.Description.Tasks.put("MapTask", mapTask);

		String json = XLibConstant.GSON.toJson(mj);
		String[] calcResult = new String[1];
		// Blocks until the job ends; any status other than SUCCESS becomes an exception carrying
		// the status and the job's message.
		Instance.TaskStatus result = XLibExecutor.syncExec(new MRJson(json), calcResult);
		if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception(result.getStatus() + calcResult[0]);
		}
	}

	/**
	 * Runs MPI training on already indexed tuples and writes each mode's factor, plus lamda, into
	 * partitions of modelTable, each row holding u0 to u{coreRank-1}. A non-empty initUTable
	 * supplies starting factors from an earlier model.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void trainIndexTuple(String inputIndexTupleTrainTable, String initUTable, String[] indexColNames,
			String valueColname, long[] modRanks, int coreRank, int maxIterNumber, double epsilon, String modelTable) throws Exception {

		OdpsTable ot = new OdpsTable(inputIndexTupleTrainTable);
		Set<String> colNameSet = new TreeSet<String>();
		colNameSet.addAll(Arrays.asList(ot.getColNames()));
		colNameSet.addAll(Arrays.asList(indexColNames));
		colNameSet.add(valueColname);
		// Adding the requested names to the table's columns grows the set past getColNum only when
		// one is missing: with columns {a, b, v}, modes {a, b} and value v the size stays 3, while
		// value w makes it 4 and fails.
		if (colNameSet.size() != ot.getColNum()) {
			throw new Exception("colNames cotains col not in source table");
		}

		String[] colNames = new String[indexColNames.length + 1];
		for (int i = 0; i < indexColNames.length; i++) {
			colNames[i] = indexColNames[i];
		}
		colNames[colNames.length - 1] = valueColname;

		OdpsInputData trainTable = new OdpsInputData(inputIndexTupleTrainTable, null, colNames);
		String[] rcolNames = new String[coreRank];
		Class[] rcolTypes = new Class[coreRank];
		for (int i = 0; i < coreRank; i++) {
			rcolNames[i] = "u" + i;
			rcolTypes[i] = Double.class;
		}

		// One partition per mode, numbered by mode, and a last one for lamda, the partition
		// addLamda later reads back.
		String[] partitions = new String[modRanks.length + 1];
		for (int i = 0; i < modRanks.length; i++) {
			partitions[i] = "p=mode" + XUtil.formatInt(i, 6);
		}
		partitions[modRanks.length] = "p=lamda";
		OdpsOutputData outputModel = new OdpsOutputData(modelTable, partitions, rcolNames, rcolTypes);

		long dataSize = trainTable.getRowSize() * trainTable.getColSize() * 8L;
		int instanceCount = ResourceEstimator.CalcMpiInstancesNum(dataSize, true);
		long resourceMemory = 0;
		for (int i = 0; i < modRanks.length; i++) {
			resourceMemory += modRanks[i] * coreRank * 8;
		}
		long maxModRank = modRanks[0];
		for (int i = 1; i < modRanks.length; i++) {
			if (modRanks[i] > maxModRank) {
				maxModRank = modRanks[i];
			}
		}
		resourceMemory += maxModRank * coreRank * 8;

		// Converted to MB and raised to at least 2 GB. 24 GB or more for the factors alone is
		// refused.
		resourceMemory = resourceMemory / 1024 / 1024;
		if (resourceMemory < 2 * 1024) {
			resourceMemory = 2 * 1024;
		}
		if (resourceMemory >= 24 * 1024) {
			throw new Exception("modRanks is too large!");
		}
		// Data memory per node in MB, plus one. If factors and data would pass 24 GB, data per
		// node is cut to what is left and the instance count raised: factors at 20480 MB and 10240
		// MB of data on one instance give 20480 + 10241 > 24576, so data per node becomes 4096 MB
		// and instances 10240 / 4096 + 1 = 3.
		long dataMemoryPerNode = dataSize / (instanceCount * 1024 * 1024) + 1;
		if (resourceMemory + dataMemoryPerNode > 24 * 1024) {
			dataMemoryPerNode = 24 * 1024 - resourceMemory;
			instanceCount = (int) (dataSize / (dataMemoryPerNode * 1024 * 1024)) + 1;
		}

		if (instanceCount > 2000) {
			throw new Exception("instanceCount num larger than 2000!");
		}

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = "giga_tensor_train";
		MPIJobParametersTool paramsBd = new MPIJobParametersTool();
		paramsBd.put("inputTableName", trainTable.toJson());
		paramsBd.put("outputDataTableName", outputModel.toJson());
		paramsBd.put("convergeEpsilon", epsilon + "");
		paramsBd.put("maxIteration", maxIterNumber + "");
		paramsBd.put("rvalue", coreRank + "");
		paramsBd.put("modrank", XLibConstant.GSON.toJson(modRanks));
		if (initUTable != null && !initUTable.equals("")) {
			// Starting factors come from the u columns of the initial model, indices 5 to
			// 4+coreRank, as CommonPara.Write lays them out.
			int[] colIndxs = new int[coreRank];
			for (int i = 0; i < coreRank; i++) {
				colIndxs[i] = 5 + i;
			}
			paramsBd.put("initUTable", new OdpsInputData(initUTable, null, colIndxs).toJson());
		}
		Map mapEnv = new HashMap();
		mapEnv.put("/SetLimit/core", "unlimited");

		String uri = "package://odps_xlib_mpid_b/giga_tensor_train";
		String[] calcResult = new String[1];

		Instance.TaskStatus result = MPIExecutor.syncExec("XLibGigaTensor", paramsBd.toKVPairString(), 100, (int) resourceMemory,
				instanceCount, uri, calcResult, mapEnv);
		if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception(result.getStatus() + calcResult[0]);
		}
	}

	/**
	 * Tags the model table as gigatensor, the tag predict checks before loading anything else.
	 */
	private static void setModelMeta(String outModelTableName) throws Exception {
		XLibMetaNode xmeta = new XLibMetaNode();
		xmeta.model = new XLibMetaModelNode();
		xmeta.model.name = XLibMetaModelNode.ModelName.gigatensor;
		String json = XLibConstant.GSON.toJson(xmeta);
		XLibMeta.setXlibMeta(outModelTableName, json);
	}

	private static XLibMetaNode getModelMeta(String modelTableName) throws Exception {
		if (!OdpsTable.exists(modelTableName)) {
			throw new Exception(modelTableName + " does not exist!");
		}
		String json = XLibMeta.getXlibMeta(modelTableName);
		return XLibConstant.GSON.fromJson(json, XLibMetaNode.class);
	}

	/**
	 * Copies the factor table's lamda row into the model's lamda partition, padding with nulls to
	 * match CommonPara.Write's order: five generic columns, u0 to u{coreRank-1}, then one null per
	 * mode. For coreRank 2 and nMod 2 the select list is null, null, null, null, null, u0,u1,
	 * null, null. The comma after the last u column needs nMod of at least 1, which train ensures
	 * by requiring two or more modes.
	 */
	private static void addLamda(String uTableName, int coreRank, int nMod, String modelTableName) throws Exception {
		StringBuilder sbr = new StringBuilder();
		sbr.append("insert overwrite table ");
		sbr.append(modelTableName);
		sbr.append(" partition(p='lamda') ");
		sbr.append(" select ");
		sbr.append(" null, ");
		sbr.append(" null, ");
		sbr.append(" null, ");
		sbr.append(" null, ");
		sbr.append(" null, ");
		for (int i = 0; i < coreRank; i++) {
			sbr.append("u");
			sbr.append(i);
			sbr.append(",");
		}
		for (int i = 0; i < nMod; i++) {
			sbr.append(" null");
			if (i != nMod - 1) {
				sbr.append(",");
			}
		}
		sbr.append(" from ");
		sbr.append(uTableName);
		sbr.append(" where p='lamda';");
		SQLExecutor.execSQL(sbr.toString());
	}
}

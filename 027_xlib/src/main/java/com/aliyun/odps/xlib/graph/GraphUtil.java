/*
 * Graph helpers built on cluster jobs and SQL. getSelfLoopsCount counts self-loops of a square
 * sparse adjacency matrix with a map-to-reduce job. Other helpers create, check and generate
 * node-mapping tables that pair a node name with a bigint index, and translate a node column
 * between names and indexes by joining against such a table. generateAdjDist writes a table that
 * assigns consecutive ranges of matrix rows to instances.
 */
package com.aliyun.odps.xlib.graph;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.io.OdpsTableWriter;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiPipeNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.dataproc.DataGenerator;
import com.aliyun.odps.xlib.dataproc.DataTools;
import com.aliyun.odps.xlib.matrix.OdpsMatrix;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.HashMap;
import java.util.Map;

public class GraphUtil {
	/**
	 * 计算图中有多少个自环边
	 * 
	 * @param adjacentMatrix
	 * @return self-loop count
	 * @throws Exception
	 */
	static long getSelfLoopsCount(OdpsMatrix adjacentMatrix) throws Exception {
		String uri = "package://odps_xlib_mrd_b/graph_count_self_loops_exe";
		String method = "graph_count_self_loops";
		
		// Rejects empty, non-square or non-sparse matrices before any job is submitted.
		if (adjacentMatrix.getRowSize() <= 0 || adjacentMatrix.getColSize() <= 0) {
			throw new Exception("adjacentMatrix is empty");
		}
		if (adjacentMatrix.getRowSize() != adjacentMatrix.getColSize()) {
			throw new Exception("invalid adjacentMatrix, it should be sqare matrix");
		}
		if (!("sparse".equals(adjacentMatrix.getMatrixType()))) {
			throw new Exception("invalid adjacentMatrix, it should be sparse matrix");
		}

		long E = adjacentMatrix.getNonZero();
		long V = adjacentMatrix.getRowSize();

		// Bytes are 16 per non-zero plus 8 per row, split over the estimated instances with a 1024
		// MB floor. E.g. 100,000,000 non-zeros and 10,000,000 rows give 1,680,000,000 bytes, about
		// 1602 MB; with 4 instances that is 400 MB each, raised to 1024.
		double needMemory = E * 2 * 8 + V * 8;
		int instCnt = ResourceEstimator.getInstanceNum(needMemory, false);
		int memory = (int) (needMemory / 1024.0 / 1024.0 / instCnt);
		if (memory < 1024)
			memory = 1024;

		Map paramHash = new HashMap();
		paramHash.put("InputTableJson", adjacentMatrix.desc.toJson());
		paramHash.put("InputType", adjacentMatrix.getMatrixType());
		paramHash.put("InstanceCount", instCnt);

		// BEGIN: Map/Reduce
		// prepare task json for mr job in fuxi
		// mr job with pipe: map --> reduce
		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = method;

		// map task
		FuxiTaskNode mapTask = new FuxiTaskNode();

		// reduce task
		FuxiTaskNode reduceTask = new FuxiTaskNode();

		// Map and reduce tasks receive identical parameters.
		for (Object key : paramHash.keySet()) {
			mapTask.Parameters.put(key.toString(), paramHash.get(key));
			reduceTask.Parameters.put(key.toString(), paramHash.get(key));
		}

		mapTask.InstanceCount = instCnt;
		mapTask.ExecutableUri = uri;
		mapTask.Resource.CPU = 100;
		mapTask.Resource.Memory = memory;
		mapTask.TaskWorkerClassName = "MapTask";
		mapTask.RetryTimes = 6;

		// A single reducer collects what the maps send through the pipe below; its result text is
		// parsed as the count.
		reduceTask.InstanceCount = 1;
		reduceTask.ExecutableUri = uri;
		reduceTask.Resource.CPU = 100;
		reduceTask.Resource.Memory = 1024;
		reduceTask.TaskWorkerClassName = "ReduceTask";
		reduceTask.RetryTimes = 6;

		// put map and reduce nodes into mr job
		mj.Description.Tasks.put("MapTask", mapTask);
		mj.Description.Tasks.put("ReduceTask", reduceTask);

		// establish pipe between map and reduce
		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";

		// execute mr job with pipe
		MRJson jsonMR = new MRJson(XLibConstant.GSON.toJson(mj));
		String[] calcResult = new String[1];
		Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult);
		if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new RuntimeException("getSelfLoopsCount running failed: " + calcResult[0]);
		}

		// Non-numeric job text throws NumberFormatException.
		return Long.valueOf(calcResult[0]);
	}

	public static boolean isValidNodeMappingTable(String tableName,
			OdpsMatrix adjacentMatrix) throws Exception {
		OdpsTable t = new OdpsTable(tableName);

		// Valid only with exactly two columns, both mapping column names present, a bigint index
		// column (compared case-insensitively) and as many records as the adjacency matrix has
		// rows.
		return (t.getColNum() == 2
				&& t.getColTypeByName(GraphConfig.NODE_MAPPING_NODE_COLUMN_NAME) != null
				&& t.getColTypeByName(GraphConfig.NODE_MAPPING_INDEX_COLUMN_NAME) != null
				&& (t.getColTypeByName(GraphConfig.NODE_MAPPING_INDEX_COLUMN_NAME))
						.equalsIgnoreCase("bigint")
				&& t.getRecordCount() == adjacentMatrix.getRowSize());
	}

	public static void createNodeMappingTable(String tableName, Class nodeType)
			throws Exception {
		// Refuses to replace an existing table; the index column is Long whatever nodeType is.
		if (OdpsTable.exists(tableName)) {
			throw new Exception(String.format("table[%s] is exist", tableName));
		}
		OdpsTable.create(tableName, new String[] {
				GraphConfig.NODE_MAPPING_NODE_COLUMN_NAME,
				GraphConfig.NODE_MAPPING_INDEX_COLUMN_NAME }, new Class[] {
				nodeType, Long.class });
	}

	protected static String generateDefaultNodeMappingTable(long V)
			throws Exception {
		// create newTable
		String tmpTable = XLibSession.getTempTableName();
		// A throwaway table of V rows exists only so appendID can number them.
		DataGenerator.randomTable(tmpTable, V, 1);
		// append_id
		String idTable = XLibSession.getTempTableName();
		DataTools.appendID(tmpTable, idTable, "tmp_index", null);
		// re-org
		String retTable = XLibSession.getTempTableName();
		OdpsTable.create(retTable, new String[] {
				GraphConfig.NODE_MAPPING_NODE_COLUMN_NAME,
				GraphConfig.NODE_MAPPING_INDEX_COLUMN_NAME }, new Class[] {
				Long.class, Long.class });
		// Both columns take the same appended id, so each node name equals its index.
		String sqlCmd = String.format(
				"INSERT INTO TABLE %s SELECT tmp_index as %s, tmp_index as %s from %s",
				retTable, GraphConfig.NODE_MAPPING_NODE_COLUMN_NAME,
				GraphConfig.NODE_MAPPING_INDEX_COLUMN_NAME, idTable);
		SQLExecutor.execSQL(sqlCmd);

		// The intermediate tables are dropped; the returned temporary table is left for the
		// caller.
		OdpsTable.dropTempTable(tmpTable);
		OdpsTable.dropTempTable(idTable);
		return retTable;
	}

	/**
	 * Copies labelTableName to newLabelTableName with the node column holding each node's index in
	 * the mapping table instead of its name; nodes missing from the mapping are dropped.
	 */
	static void convertNode2Idx(String mapTableName, String labelTableName, String newLabelTableName,
			String nodeColName, String[] labelColNames) throws Exception {
		convert(mapTableName, labelTableName, newLabelTableName, nodeColName, labelColNames,
				GraphConfig.NODE_MAPPING_NODE_COLUMN_NAME, GraphConfig.NODE_MAPPING_INDEX_COLUMN_NAME);
	}

	/** The reverse of convertNode2Idx: node indexes back to the node names of the mapping. */
	static void convertIdx2Node(String mapTableName, String idxTableName, String outTableName,
			String nodeColName, String[] labelColNames) throws Exception {
		convert(mapTableName, idxTableName, outTableName, nodeColName, labelColNames,
				GraphConfig.NODE_MAPPING_INDEX_COLUMN_NAME, GraphConfig.NODE_MAPPING_NODE_COLUMN_NAME);
	}

	private static void convert(String mapTableName, String inTableName, String outTableName,
			String nodeColName, String[] labelColNames, String fromCol, String toCol) throws Exception {
		OdpsTable in = new OdpsTable(inTableName);
		OdpsTable map = new OdpsTable(mapTableName);
		// Column 0 is the node column, typed from the mapping's target column; label columns keep
		// the input table's types.
		String[] cols = new String[labelColNames.length + 1];
		Class[] types = new Class[cols.length];
		cols[0] = nodeColName;
		types[0] = map.getColClassByName(toCol);
		// For nodeColName src and one label column named label this builds "m.node_index AS src,
		// t.label".
		StringBuilder select = new StringBuilder("m." + toCol + " AS " + nodeColName);
		for (int i = 0; i < labelColNames.length; i++) {
			cols[i + 1] = labelColNames[i];
			types[i + 1] = in.getColClassByName(labelColNames[i]);
			select.append(", t.").append(labelColNames[i]);
		}
		OdpsTable.create(outTableName, cols, types);
		// Inner join: input rows without a mapping row are left out, and a key repeated in the
		// mapping yields one output row per match. OVERWRITE replaces whatever the freshly created
		// target holds.
		SQLExecutor.execSQL(String.format("INSERT OVERWRITE TABLE %s SELECT %s FROM %s t JOIN %s m ON t.%s = m.%s;",
				outTableName, select, inTableName, mapTableName, nodeColName, fromCol));
	}

	/**
	 * Splits the rows of the adjacency matrix into instCnt consecutive ranges of equal size: one row
	 * (inst_idx, row_offset) per instance, row_offset being the first row of its range.
	 */
	static void generateAdjDist(OdpsMatrix adjacentMatrix, int instCnt, String adjDistTableName) throws Exception {
		long rows = adjacentMatrix.getRowSize();
		Object[][] data = new Object[instCnt][];
		for (int i = 0; i < instCnt; i++) {
			// Integer division spreads the remainder: 10 rows over 3 instances give offsets 0, 3
			// and 6, so ranges of 3, 3 and 4 rows; instCnt 0 writes an empty table.
			data[i] = new Object[] {(long) i, rows * i / instCnt};
		}
		String[] cols = {"inst_idx", "row_offset"};
		Class[] types = {Long.class, Long.class};
		OdpsTable.create(adjDistTableName, cols, types);
		OdpsTableWriter.write(adjDistTableName, new MTable(cols, types, data));
	}
}

/*
 * Counts connected components of graphs on the cluster and writes each node's component to a new
 * table. BFS components of an undirected graph run as a single-instance map task; weakly connected
 * components of a directed graph and components of an undirected graph run as MPI jobs. Each
 * public method refuses an empty or existing output name, sizes memory from node and edge counts,
 * and runs the job synchronously, throwing if it is cancelled or fails. With a node-mapping table,
 * output indexes are joined back to node names through a temporary table that replaces the output,
 * and the count is parsed from the job's result text.
 */
package com.aliyun.odps.xlib.graph;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.XLibUtil;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MPICoresCalc;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MpiJobResult;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.XLibConstant;

public class Components {
	/**
	 * Returns 1 below 1000 edges, otherwise one thread per million edges clamped to 4..16: 5,000
	 * edges give 0 and so 4, 7,500,000 give 7, and 40,000,000 give 40 and so 16.
	 */
	private static int calcThreadCount(XUndirectedGraph G) throws Exception {
		// 每1000000个边一个线程，限制在4到16之间；边数很少时用1个线程
		int ret = (int) (G.getEdgesCount() / 1000000);

		if (G.getEdgesCount() < 1000)
			return 1;
		else if (ret < 4)
			return 4;
		else if (ret > 16)
			return 16;
		else {
			return ret;
		}
	}

	/**
	 * 用BFS计算无向图的连通分量
	 * 
	 * @param G
	 * @param outTableName
	 * @param maxBFSLevel
	 * @return connected components' number
	 * @throws Exception
	 */
	public static long calcConnectedComponentsWithBFS(XUndirectedGraph G,
			String outTableName, Long maxBFSLevel) throws Exception {
		final String OUTPUT_NODE_COLUMN_NAME = "node_name";
		final String OUTPUT_COMP_ID_COLUMN_NAME = "comp_id";
		final String OUTPUT_LEVEL_COLUMN_NAME = "dist";
		String uri = "package://odps_xlib_mrd_b/undirected_graph_calc_connected_components_with_bfs_exe";
		String method = "undirected_graph_calc_connected_components_with_bfs";

		// usageMemory and threadCnt are recomputed below; instanceCount stays 1, so the BFS runs
		// in a single map instance.
		int usageCPU = 100;
		// default memory;
		int usageMemory = 20000;
		int instanceCount = 1;
		int threadCnt = 4;

		if (outTableName != null && !outTableName.isEmpty()) {
			// The result goes to a new table, so an existing table of that name is an error rather
			// than being overwritten.
			if (OdpsTable.exists(outTableName)) {
				throw new Exception(String.format(
						"outTable[%s] is exists", outTableName));
			}
			// Bytes are 8 per adjacency non-zero plus 32 per node, e.g. 10,000,000 non-zeros and
			// 1,000,000 nodes give 112,000,000 bytes, about 106 MB, which the 1024 MB floor then
			// raises.
			double needMemory = G.getAdjacentMatrix().getNonZero() * 8L
					+ G.getNodesCount() * 4L * 8L; // Byte
			usageMemory = (int) (needMemory / 1024.0 / 1024.0); // MB
			if (usageMemory < 1024)
				usageMemory = 1024;

			threadCnt = calcThreadCount(G);

			OdpsOutputData dataB = new OdpsOutputData(outTableName,
					new String[] { OUTPUT_NODE_COLUMN_NAME,
							OUTPUT_COMP_ID_COLUMN_NAME, OUTPUT_LEVEL_COLUMN_NAME }, new Class[] {
							Long.class, Long.class, Long.class });

			// prepare task json for mr job in fuxi
			FuxiJobNode mj = new FuxiJobNode();
			mj.Name = method;

			// map task
			FuxiTaskNode mapTask = new FuxiTaskNode();
			mapTask.Parameters.put("InputTableJson", G.getAdjacentMatrix().desc.toJson());
			mapTask.Parameters.put("InputType", "sparse");
			mapTask.Parameters.put("InstanceCount", instanceCount);
			mapTask.Parameters.put("ThreadCount", threadCnt);
			mapTask.Parameters.put("OutputTableJson", dataB.toJson());
			// MaxBFSLevel is only sent when given; null leaves it out of the task parameters.
			if (maxBFSLevel != null)
				mapTask.Parameters.put("MaxBFSLevel", maxBFSLevel);

			mapTask.InstanceCount = instanceCount;
			mapTask.ExecutableUri = uri;
			mapTask.Resource.CPU = usageCPU;
			mapTask.Resource.Memory = usageMemory;
			mapTask.RetryTimes = 6;
			mapTask.TaskWorkerClassName = "MapTask";
			mj.Description.Tasks.put("MapTask", mapTask);

			String json = XLibConstant.GSON.toJson(mj);

			// execute mr job
			String[] calcResult = new String[1];
			// Blocks until the job ends; calcResult[0] then holds the job's text, used as the
			// error detail or parsed as the component count.
			Instance.TaskStatus result = XLibExecutor.syncExec(new MRJson(json),
					calcResult);
			if (Instance.TaskStatus.Status.CANCELLED == result.getStatus()) {
				throw new Exception("job is cancelled");
			} else if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
				throw new Exception("job is failed " + calcResult[0]);
			}

			// handle the node mapping table, 将我们生成的出结果表(odid)里的的node
			// id替换为原始表里的node id
			if (G.getNodeMappingTableName() != null) {
				String mapTableName = G.getNodeMappingTableName();
				OdpsTable t = new OdpsTable(mapTableName);

				// create tmp table;
				String tmpTable = XLibSession.getTempTableName();
				OdpsTable.create(tmpTable, new String[]{ OUTPUT_NODE_COLUMN_NAME,
						OUTPUT_COMP_ID_COLUMN_NAME,OUTPUT_LEVEL_COLUMN_NAME }, new Class[] {
						t.getColClassByName(OUTPUT_NODE_COLUMN_NAME), t
								.getColClassByName(OUTPUT_NODE_COLUMN_NAME) , Long.class });
				
				// insert join into tmp table
				String sqlCmd = String
						.format("INSERT INTO TABLE %s select B.%s AS %s, A.%s AS %s, A.%s AS %s FROM %s A JOIN %s B ON A.%s = B.%s;",
								tmpTable, OUTPUT_NODE_COLUMN_NAME,
								OUTPUT_NODE_COLUMN_NAME,
								OUTPUT_COMP_ID_COLUMN_NAME,
								OUTPUT_COMP_ID_COLUMN_NAME, OUTPUT_LEVEL_COLUMN_NAME, OUTPUT_LEVEL_COLUMN_NAME, outTableName, mapTableName, 
								OUTPUT_NODE_COLUMN_NAME,
								GraphConfig.NODE_MAPPING_INDEX_COLUMN_NAME);
				SQLExecutor.execSQL(sqlCmd);

				// drop the old table, rename the tmp temp to out table name
				OdpsTable.drop(outTableName);
				OdpsTable.rename(tmpTable, outTableName);
				OdpsTable.dropTempTable(tmpTable);
			}

			//return the cn
			long connCompCnt = Long.valueOf(calcResult[0]);
			return connCompCnt;
		} else {
			throw new Exception("outTableName is empty");
		}
	}

	/**
	 * 计算有向图的弱连通分量
	 * 
	 * @param G
	 * @param outTableName
	 * @return connected components' number
	 * @throws Exception
	 */
	public static long calcWeaklyConnectedComponents(XDirectedGraph G,
			String outTableName) throws Exception {
		final String OUTPUT_NODE_COLUMN_NAME = "node_name";
		final String OUTPUT_COMP_ID_COLUMN_NAME = "comp_id";
		String uri = "package://odps_xlib_mpid_b/xlab_directed_graph_weakly_cc_exe";
		String method = "digraph_weakly_cc_mpi";

		if (outTableName != null && !outTableName.isEmpty()) {
			if (OdpsTable.exists(outTableName)) {
				throw new Exception(String.format(
						"outTable[%s] is exists", outTableName));
			}

			// Bytes are 16 per edge plus 16 per node; MPICoresCalc.adaptCalc turns this into an
			// instance count and memory per instance.
			double needMem = G.getEdgesCount() * 2l * 8l
					+ G.getNodesCount() * 8l * 2l; // Byte
			MPICoresCalc.Resource res = MPICoresCalc.adaptCalc(needMem);
			// Never more instances than nodes: a 3-node graph with an estimate of 10 instances
			// runs on 3.
			if (G.getNodesCount() < res.instance) {
				res.instance = (int) G.getNodesCount();
			}
			int threadNum = 1;
			int cpu = threadNum * 100;

			OdpsOutputData dataB = new OdpsOutputData(outTableName,
					new String[] { OUTPUT_NODE_COLUMN_NAME,
							OUTPUT_COMP_ID_COLUMN_NAME }, new Class[] {
							Long.class, Long.class });

			// check resource validity
			MPICoresCalc.checkResourceValidity(res.instance, needMem);

			String[] calcResult = new String[1];

			// Job arguments are joined with "^" in this order: adjacency matrix descriptor, output
			// descriptor, thread count.
			Instance.TaskStatus status = MPIExecutor.syncExec(method,
					XLibUtil.join("^", G.getAdjacentMatrix().desc.toJson(), dataB.toJson(),
							Integer.toString(threadNum)), cpu, res.memory,
					res.instance, uri, calcResult);

			if (Instance.TaskStatus.Status.CANCELLED == status.getStatus()) {
				throw new Exception("job is cancelled");
			} else if (Instance.TaskStatus.Status.SUCCESS != status.getStatus()) {
				throw new Exception("job is failed " + calcResult[0]);
			}

			// handle the node mapping table, 将我们生成的出结果表(odid)里的的node
			// id替换为原始表里的node id
			if (G.getNodeMappingTableName() != null) {
				String mapTableName = G.getNodeMappingTableName();
				OdpsTable t = new OdpsTable(mapTableName);

				// create tmp table;
				String tmpTable = XLibSession.getTempTableName();
				OdpsTable.create(tmpTable, new String[] {
						OUTPUT_NODE_COLUMN_NAME, OUTPUT_COMP_ID_COLUMN_NAME },
						new Class[] {
								t.getColClassByName(OUTPUT_NODE_COLUMN_NAME),
								t.getColClassByName(OUTPUT_NODE_COLUMN_NAME) });

				// insert join into tmp table
				String sqlCmd = String
						.format("INSERT INTO TABLE %s select B.%s AS %s, A.%s AS %s FROM %s A JOIN %s B ON A.%s = B.%s;",
								tmpTable, OUTPUT_NODE_COLUMN_NAME,
								OUTPUT_NODE_COLUMN_NAME,
								OUTPUT_COMP_ID_COLUMN_NAME,
								OUTPUT_COMP_ID_COLUMN_NAME, outTableName,
								mapTableName, OUTPUT_NODE_COLUMN_NAME,
								GraphConfig.NODE_MAPPING_INDEX_COLUMN_NAME);
				SQLExecutor.execSQL(sqlCmd);

				// drop the old table, rename the tmp temp to out table name
				OdpsTable.drop(outTableName);
				OdpsTable.rename(tmpTable, outTableName);
				OdpsTable.dropTempTable(tmpTable);
			}

			// The MPI result text is parsed by MpiJobResult and the count taken from an entry's
			// detail before Long.valueOf.
			long connCompCnt = Long
					.valueOf(extractResultFromMpiResultJson(calcResult[0]));
			return connCompCnt;
		} else {
			throw new Exception("outTableName is empty");
		}
	}

	/**
	 * 计算无向图的连通分量
	 * 
	 * @param G
	 * @param outTableName
	 * @return connected components' number
	 * @throws Exception
	 */
	public static long calcConnectedComponents(XUndirectedGraph G,
			String outTableName) throws Exception {
		final String OUTPUT_NODE_COLUMN_NAME = "node_name";
		final String OUTPUT_COMP_ID_COLUMN_NAME = "comp_id";
		String uri = "package://odps_xlib_mpid_b/xlab_undirected_graph_connected_components_exe";
		String method = "undigraph_cc_mpi";
		if (outTableName != null && !outTableName.isEmpty()) {
			if (OdpsTable.exists(outTableName)) {
				throw new Exception(String.format(
						"outTable[%s] is exists", outTableName));
			}
			// Same shape as the weakly connected case but with 32 bytes per edge instead of 16,
			// e.g. 1,000,000 edges and 100,000 nodes give 32,000,000 + 1,600,000 bytes.
			double needMem = G.getEdgesCount() * 4l * 8l
					+ G.getNodesCount() * 8l * 2l; // Byte

			MPICoresCalc.Resource res = MPICoresCalc.adaptCalc(needMem);
			if (G.getNodesCount() < res.instance) {
				res.instance = (int) G.getNodesCount();
			}
			int threadNum = 1;
			int cpu = threadNum * 100;

			OdpsOutputData dataB = new OdpsOutputData(outTableName,
					new String[] { OUTPUT_NODE_COLUMN_NAME,
							OUTPUT_COMP_ID_COLUMN_NAME }, new Class[] {
							Long.class, Long.class });

			// check resource validity
			MPICoresCalc.checkResourceValidity(res.instance, needMem);

			String[] calcResult = new String[1];

			Instance.TaskStatus status = MPIExecutor.syncExec(method,
					XLibUtil.join("^", G.getAdjacentMatrix().desc.toJson(), dataB.toJson(),
							Integer.toString(threadNum)), cpu, res.memory,
					res.instance, uri, calcResult);

			if (Instance.TaskStatus.Status.CANCELLED == status.getStatus()) {
				throw new Exception("job is cancelled");
			} else if (Instance.TaskStatus.Status.SUCCESS != status.getStatus()) {
				throw new Exception("job is failed " + calcResult[0]);
			}

			// handle the node mapping table, 将我们生成的出结果表(odid)里的的node
			// id替换为原始表里的node id
			if (G.getNodeMappingTableName() != null) {
				String mapTableName = G.getNodeMappingTableName();
				OdpsTable t = new OdpsTable(mapTableName);

				// create tmp table;
				String tmpTable = XLibSession.getTempTableName();
				OdpsTable.create(tmpTable, new String[] {
						OUTPUT_NODE_COLUMN_NAME, OUTPUT_COMP_ID_COLUMN_NAME },
						new Class[] {
								t.getColClassByName(OUTPUT_NODE_COLUMN_NAME),
								t.getColClassByName(OUTPUT_NODE_COLUMN_NAME) });

				// insert join into tmp table
				String sqlCmd = String
						.format("INSERT INTO TABLE %s select B.%s AS %s, A.%s AS %s FROM %s A JOIN %s B ON A.%s = B.%s;",
								tmpTable, OUTPUT_NODE_COLUMN_NAME,
								OUTPUT_NODE_COLUMN_NAME,
								OUTPUT_COMP_ID_COLUMN_NAME,
								OUTPUT_COMP_ID_COLUMN_NAME, outTableName,
								mapTableName, OUTPUT_NODE_COLUMN_NAME,
								GraphConfig.NODE_MAPPING_INDEX_COLUMN_NAME);
				SQLExecutor.execSQL(sqlCmd);

				// drop the old table, rename the tmp temp to out table name
				OdpsTable.drop(outTableName);
				OdpsTable.rename(tmpTable, outTableName);
				OdpsTable.dropTempTable(tmpTable);
			}

			long connCompCnt = Long
					.valueOf(extractResultFromMpiResultJson(calcResult[0]));
			return connCompCnt;
		} else {
			throw new Exception("outTableName is empty");
		}
	}

	/**
	 * Takes the detail of entry 0, falling back to entry 1 when entry 0's detail is empty; an
	 * empty fallback makes the caller's Long.valueOf throw.
	 */
	private static String extractResultFromMpiResultJson(String jsonStr) {
		MpiJobResult mpiJobStat = new MpiJobResult(jsonStr);
		if (mpiJobStat.get(0).getDetail().isEmpty()) {
			return mpiJobStat.get(1).getDetail();
		} else {
			return mpiJobStat.get(0).getDetail();
		}
	}
}

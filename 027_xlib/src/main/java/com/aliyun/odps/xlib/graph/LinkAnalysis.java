/*
 * Runs PageRank on an XDirectedGraph as a remote MPI job and writes one score per node into a new
 * two-column table. Arguments are checked first, then memory and instance counts are sized from
 * the graph's edge and node counts. The graph's adjacency-matrix descriptor and the output schema
 * go to the executor as a single "^"-joined string. When the graph has a node mapping table, node
 * indices in the result are joined back to node names and the joined table takes over the result
 * table's name.
 */
package com.aliyun.odps.xlib.graph;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.XLibUtil;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MPICoresCalc;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.session.XLibSession;

public class LinkAnalysis
{
       /**
	     * Pagerank算法用于在给定有向图中,判断每个节点的重要性。其核心思想就是通过传播和迭代收敛的方式在网络图上主导节点的表达。Pagerank会对网络图中每个节点评估出一个[0,1]的值，值越大表示该节点的重要性越大
	     * 
	     * @param G
	     *            有向图
	     * @param prTableName
	     *            表名称(两列)，用于接收pagerank结果，node_name,pagerank_value:double
	     * @param alpha
	     *            阻尼因子，取值范围[0,1]
	     * @param epsilon
	     *            误差容忍度
	     * @param maxNumberIteration
	     *            最大迭代次数，须为正数
	     * @throws Exception
	     */
       @SuppressWarnings("unchecked")
	public static void pagerank(XDirectedGraph G, String prTableName, double alpha, double epsilon, int maxNumberIteration)
	   throws Exception
	   {
	     // Shared by the output schema and the join below, so the result table and the mapping
	     // table must use these same column names.
	     final String OUTPUT_NODE_COLUMN_NAME = "node_name";
	     final String OUTPUT_VALUE_COLUMN_NAME = "pagerank_value";
	     final String packageSourcePath = "package://odps_xlib_mpid_b/directed_graph_pagerank_openmp_exe";
	     final String packageMethodName = "directed_graph_pagerank_openmp";

	     if ((null == prTableName) || (prTableName.isEmpty()))
	       throw new Exception("prTableName is empty");
	     if ((alpha < 0.0D) || (alpha > 1.0D))
	       throw new Exception("alpha(dampping factor) should be in [0,1]");
	     if (maxNumberIteration <= 0) {
	       throw new Exception("maxNumberIteration should be positive");
	     }

	     // The executor creates this table, so an existing one is refused rather than overwritten.
	     if (OdpsTable.exists(prTableName))
	     {
	       throw new Exception(String.format("prTable[%s] is exists", new Object[] { prTableName }));
	     }

	     // The node column is declared Long because the job writes matrix row indices, not node
	     // names.
	     OdpsOutputData outputInfo = new OdpsOutputData(prTableName, new String[] { OUTPUT_NODE_COLUMN_NAME, OUTPUT_VALUE_COLUMN_NAME }, new Class[] { Long.class, Double.class });

	     // Memory estimate of 16 bytes per edge plus 16 per node; for example, 1000 edges and 100
	     // nodes give 16000 + 1600 = 17600. G.getNodesCount() builds the adjacency matrix if it
	     // does not exist yet.
	     double needMem = G.getEdgesCount() * 2L * 8L + 8L * 2L * G.getNodesCount();

	     MPICoresCalc.Resource res = MPICoresCalc.adaptCalc(needMem);

	     // Caps the instance count at the node count, e.g. 3 nodes against 8 suggested instances
	     // gives 3.
	     if (G.getNodesCount() < res.instance) res.instance = ((int)G.getNodesCount());
	     // CPU is requested as 100 per thread, so a single thread asks for 100.
	     int cpu = 100;
	     int threadNum = 1;
	     cpu *= threadNum;

	     MPICoresCalc.checkResourceValidity(res.instance, needMem);

	     String[] calcResult = new String[1];
	     // On failure the executor leaves its message in calcResult[0], which becomes the
	     // exception text.
	     Instance.TaskStatus status = MPIExecutor.syncExec("directed_graph_pagerank_openmp", 
	       XLibUtil.join("^", new String[] { G.getAdjacentMatrix().desc.toJson(), outputInfo.toJson(), Double.toString(alpha), Double.toString(epsilon), Integer.toString(maxNumberIteration), Integer.toString(threadNum) }), cpu, res.memory, res.instance, "package://odps_xlib_mpid_b/directed_graph_pagerank_openmp_exe", calcResult);
	     if (Instance.TaskStatus.Status.SUCCESS != status.getStatus()) {
	       throw new Exception(calcResult[0]);
	     }

	     // The result's node_name column holds indices, so it is joined on the mapping's
	     // node_index to recover real names; without a mapping table the indices are left as they
	     // are.
	     if (null != G.getNodeMappingTableName())
	     {
	       String mapTableName = G.getNodeMappingTableName();
	       OdpsTable t = new OdpsTable(mapTableName);
	       String tmpTable = XLibSession.getTempTableName();
	       OdpsTable.create(tmpTable, new String[] { OUTPUT_NODE_COLUMN_NAME, OUTPUT_VALUE_COLUMN_NAME }, new Class[] { t.getColClassByName(OUTPUT_NODE_COLUMN_NAME), Double.class });
	       String sqlCmd = String.format("INSERT INTO TABLE %s select B.%s AS %s, A.%s AS %s FROM %s A JOIN %s B ON A.%s = B.%s;", new Object[] { tmpTable, OUTPUT_NODE_COLUMN_NAME, OUTPUT_NODE_COLUMN_NAME, OUTPUT_VALUE_COLUMN_NAME, OUTPUT_VALUE_COLUMN_NAME, prTableName, mapTableName, OUTPUT_NODE_COLUMN_NAME, "node_index" });

	       SQLExecutor.execSQL(sqlCmd);
	       // The index-keyed result is dropped and the name-keyed temp table takes its name.
	       OdpsTable.drop(prTableName);
	       OdpsTable.rename(tmpTable, prTableName);
	       OdpsTable.dropTempTable(tmpTable);
	     }
	   }
}

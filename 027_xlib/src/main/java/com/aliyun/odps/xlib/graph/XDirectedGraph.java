/*
 * Represents a directed graph held either as an edge-list table (source, target, optional weight)
 * or as a square sparse adjacency matrix with an optional node-name mapping table. An edge-list
 * graph builds its matrix lazily in generateAdjacentMatrix, the first time node count, the matrix
 * or saveTo asks for it. It collects the distinct node names, numbers them into a mapping table,
 * rewrites the edges as index pairs, and stores a V x V sparse matrix. The matrix-to-edge-list
 * direction, generateTripleTable, runs only from the edge-list saveTo. Both saveTo methods write
 * the graph out under new names, and afterwards the fields may be re-pointed at the saved tables.
 */
package com.aliyun.odps.xlib.graph;

import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.OdpsTablePartition;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.dataproc.DataConvert;
import com.aliyun.odps.xlib.dataproc.DataTools;
import com.aliyun.odps.xlib.matrix.OdpsMatrix;
import com.aliyun.odps.xlib.session.XLibSession;

import java.util.LinkedHashMap;

import org.apache.commons.lang.ArrayUtils;

public class XDirectedGraph
{
       /**
        * Column names used to read the edge table; they are resolved in the constructor and
        * replaced by the caller's names when an edge table is generated from a matrix.
        */
       String sourceNodeIdColName = null;
	   String targetNodeIdColName = null;
	   String edgeValueColName = null;
	   /**
	    * Partition specs in "key=value/key=value" form, parsed in getPartitionCondition; null or
	    * empty means the whole table.
	    */
	   String[] partitions = null;

	   /**
	    * Set by the matrix constructor, or filled with session temp table names by
	    * generateAdjacentMatrix.
	    */
	   String spmatTableName = null;
	   String mapTable4NameIndex = null;

	   /**
	    * Cached matrix; once non-null, generateAdjacentMatrix returns it and edge counts come from
	    * its non-zero count.
	    */
	   OdpsMatrix adjacentMatrix = null;

	   /**
	    * Null for a graph built from a matrix until generateTripleTable creates an edge table.
	    */
	   OdpsTable otable = null;
	   String tripleTableName = null;

	    /**
	     * 构造函数，初始化一个完全新的图
	     * @param edgeListTableName 边信息表(<source_vertex, end_vertex, weight>)
	     * @throws Exception
	     */
	    public XDirectedGraph(String edgeListTableName)
	    throws Exception
	    {
	      // With all nulls, the first two columns become source and target, there is no weight
	      // column, and every partition is read.
	      this(edgeListTableName, null, null, null, (String[]) null);
	    }

	    /**
	     * 构造函数，初始化一个完全新的图
	     * @param tableName 边信息表(<source_vertex, end_vertex, weight>)
	     * @param sourceNodeIdColName 指定边信息表中属于source_vertex的列
	     * @param targetNodeIdColName 指定边信息表中属于end_vertex的列
	     * @param edgeValueColName 指定边信息表中属于weight的列
	     * @param partitions 指定边信息表分区信息
	     * @throws Exception
	     */
	   public XDirectedGraph(String tableName, String sourceNodeIdColName, String targetNodeIdColName, String edgeValueColName, String[] partitions)
	   throws Exception
	   {
	     this.tripleTableName = tableName;
	     this.otable = new OdpsTable(tableName);

	     // Fewer than two columns cannot supply both a source and a target.
	     if (this.otable.colNames.length < 2) {
	       throw new RuntimeException("The table should have 2 or more cols!");
	     }

	     if (null == sourceNodeIdColName)
	     {
	       this.sourceNodeIdColName = this.otable.colNames[0];
	     }
	     else
	     {
	       this.sourceNodeIdColName = sourceNodeIdColName;
	       if (!ArrayUtils.contains(this.otable.colNames, sourceNodeIdColName)) {
	         throw new IllegalArgumentException(String.format("Invalid sourceNodeIdColName[%s]. It should be one column name of table[%s]", new Object[] { sourceNodeIdColName, tableName }));
	       }
	     }

	     if (null == targetNodeIdColName)
	     {
	       this.targetNodeIdColName = this.otable.colNames[1];
	     }
	     else {
	       this.targetNodeIdColName = targetNodeIdColName;
	       if (!ArrayUtils.contains(this.otable.colNames, targetNodeIdColName)) {
	         throw new IllegalArgumentException(String.format("Invalid targetNodeIdColName[%s]. It should be one column name of table[%s]", new Object[] { targetNodeIdColName, tableName }));
	       }
	     }

	     // Runs after defaults are filled, so passing colNames[1] as source with a null target
	     // also fails here.
	     if (this.sourceNodeIdColName.equals(this.targetNodeIdColName)) {
	       throw new RuntimeException("The sourceNodeIdColName should not equal to the targetNodeIdColName!");
	     }
	     // An empty weight name is stored as null, meaning the edges are unweighted.
	     this.edgeValueColName = ((edgeValueColName == null) || (edgeValueColName.isEmpty())) ? null : edgeValueColName;

	     if ((edgeValueColName != null) && (!edgeValueColName.isEmpty())) {
	       if (!ArrayUtils.contains(this.otable.colNames, edgeValueColName)) {
	         throw new IllegalArgumentException(String.format("Invalid edgeValueColName[%s]. It should be one column name of table[%s]", new Object[] { edgeValueColName, tableName }));
	       }
	       if ((!this.otable.getColTypeByName(edgeValueColName).equalsIgnoreCase("bigint")) && (!this.otable.getColTypeByName(edgeValueColName).equalsIgnoreCase("double"))) {
	         throw new IllegalArgumentException("Invalid TripleListTable. edgeValue should be bigint or double");
	       }

	     }

	     // Stored as given; the specs are only parsed when a partition filter is built.
	     this.partitions = partitions;
	   }

	   /**
	     * 构造函数，基于邻接矩阵及其节点映射表来构图
	     * @param adjacentMatrixName 存储邻接矩阵的表
	     * @param nodeMappingTableName 存储节点映射的表
	     * @throws Exception
	     */
	   public XDirectedGraph(String adjacentMatrixName, String nodeMappingTableName)
	   throws Exception
	   {
	     initWithAdjacentMatrix(adjacentMatrixName, nodeMappingTableName);
	   }

	   /**
	    * Also called by saveTo after temp tables are renamed, so the object then points at the
	    * saved tables.
	    */
	   private void initWithAdjacentMatrix(String adjacentMatrixName, String nodeMappingTableName)
	   throws Exception
	   {
	     this.mapTable4NameIndex = nodeMappingTableName;
	     this.spmatTableName = adjacentMatrixName;
	     this.adjacentMatrix = new OdpsMatrix(this.spmatTableName);

	     // Only a sparse square matrix qualifies; its row count is taken as the node count.
	     if ((!this.adjacentMatrix.getMatrixType().equalsIgnoreCase("sparse")) || (this.adjacentMatrix.getRowSize() != this.adjacentMatrix.getColSize())) {
	       throw new IllegalArgumentException(String.format("%s is not a valid AdjacentMatrix", new Object[] { adjacentMatrixName }));
	     }
	     // The mapping table is optional; when given, it must pass GraphUtil's check against this
	     // matrix.
	     if ((null != this.mapTable4NameIndex) && (
	       (!GraphUtil.isValidNodeMappingTable(this.mapTable4NameIndex, this.adjacentMatrix)))) {
	       throw new IllegalArgumentException(String.format("%s is not a valid NodeMappingTable", new Object[] { this.mapTable4NameIndex }));
	     }
	   }

	   /**
	     * 获取图中的边数
	     * @return 图中的边数
	     * @throws Exception
	     * @throws InterruptedException
	     */
	   public long getEdgesCount()
	   throws Exception, InterruptedException
	   {
	     // An existing matrix gives its non-zero count; otherwise the rows of the selected
	     // partitions of the edge table are counted.
	     if (this.adjacentMatrix != null) {
	       return this.adjacentMatrix.getNonZero();
	     }

	     return this.otable.getPartitionsRecordCount(this.partitions);
	   }

	   /**
	     * 获取节点数目
	     * @return 节点个数
	     * @throws Exception
	     */
	   public long getNodesCount()
	   throws Exception
	   {
	     // Has side effects: it may build the matrix and create several temp tables.
	     return getAdjacentMatrix().getRowSize();
	   }

	   OdpsMatrix getAdjacentMatrix() throws Exception {
	     return generateAdjacentMatrix();
	   }

	   String getAdjacentMatrixName()
	   {
	     return this.spmatTableName;
	   }

	   String getNodeMappingTableName() {
	     return this.mapTable4NameIndex;
	   }

	   /**
	    * Each spec is split on "/" into pairs and each pair on "=" into key and value; the specs
	    * are joined with OR. For {"ds=1/hr=2", "ds=3"} the result is "Where <cond1> OR <cond2>". A
	    * piece without "=" makes split1[1] throw ArrayIndexOutOfBoundsException.
	    */
	   private String getPartitionCondition()
	   {
	     if ((this.partitions == null) || (this.partitions.length == 0)) {
	       return "";
	     }
	     StringBuilder sb = new StringBuilder();

	     for (String part : this.partitions)
	     {
	       // Insertion order keeps the keys in the order the spec lists them.
	       LinkedHashMap partitionPair = new LinkedHashMap();

	       String[] splits = part.split("/");
	       for (String split : splits)
	       {
	         String[] split1 = split.split("=");
	         partitionPair.put(split1[0], split1[1]);
	       }

	       OdpsTablePartition partitionInfo = new OdpsTablePartition();
	       partitionInfo.setPartitionPair(partitionPair);
	       partitionInfo.setLocation(part);

	       if (sb.length() > 0) sb.append(" OR ");
	       sb.append(partitionInfo.getPatitionCondition());
	     }
	     String ret = sb.toString();
	     return ret.isEmpty() ? "" : "Where " + ret;
	   }

	   /**
	    * Returns a table holding only the selected partitions' rows, or the original edge table's
	    * name when no filter applies. Callers must compare names before dropping the result.
	    */
	   private String cloneTripleTable()
	   throws Exception
	   {
	     if (this.otable == null) {
	       return null;
	     }

	     if ((this.partitions == null) || (this.partitions.length == 0)) {
	       return this.tripleTableName;
	     }

	     String partConditionStr = getPartitionCondition();
	     if (partConditionStr.isEmpty()) {
	       return this.tripleTableName;
	     }

	     String tmpTableName = XLibSession.getTempTableName();

	     String sqlCmd = null;
	     // The copy keeps the weight column only when one was configured, keeping the source
	     // table's column types.
	     if (null == this.edgeValueColName)
	     {
	       OdpsTable.create(tmpTableName, new String[] { this.sourceNodeIdColName, this.targetNodeIdColName }, new Class[] { this.otable.getColClassByName(this.sourceNodeIdColName), this.otable.getColClassByName(this.targetNodeIdColName) });

	       sqlCmd = String.format("INSERT INTO TABLE %s select %s,%s from %s %s", new Object[] { tmpTableName, this.sourceNodeIdColName, this.targetNodeIdColName, this.tripleTableName, partConditionStr });
	     }
	     else
	     {
	       OdpsTable.create(tmpTableName, new String[] { this.sourceNodeIdColName, this.targetNodeIdColName, this.edgeValueColName }, new Class[] { this.otable.getColClassByName(this.sourceNodeIdColName), this.otable.getColClassByName(this.targetNodeIdColName), this.otable.getColClassByName(this.edgeValueColName) });

	       sqlCmd = String.format("INSERT INTO TABLE %s select %s,%s,%s from %s %s", new Object[] { tmpTableName, this.sourceNodeIdColName, this.targetNodeIdColName, this.edgeValueColName, this.tripleTableName, partConditionStr });
	     }

	     SQLExecutor.execSQL(sqlCmd);
	     return tmpTableName;
	   }

	   /**
	    * Runs once per graph: later calls return the cached matrix. It needs an edge table, and it
	    * replaces mapTable4NameIndex and spmatTableName with new temp tables.
	    */
	   private OdpsMatrix generateAdjacentMatrix()
	   throws Exception
	   {
	     if (this.adjacentMatrix != null) {
	       return this.adjacentMatrix;
	     }

	     if (otable == null) {
	       throw new RuntimeException("EdgeListTable should not be null");
	     }
	     OdpsTable et = this.otable;

	     // Both endpoints go into a single node_name column, so their types must match exactly.
	     Class nodeType = et.getColClassByName(this.sourceNodeIdColName);

	     if (et.getColClassByName(this.targetNodeIdColName) != nodeType) {
	       throw new Exception("Invalid EdgeListTable. The source's type is not equal with the target's type");
	     }

	     String allNodeListTableName = XLibSession.getTempTableName();
	     OdpsTable.create(allNodeListTableName, new String[] { "node_name" }, new Class[] { nodeType });

	     String tmpTripleTableName = cloneTripleTable();
	     String nodeNameColName = "node_name";
	     // The UNION ALL of sources and targets, followed by DISTINCT, lists each node once even
	     // when it appears only as a source or only as a target; V is that row count.
	     String sqlCmd = String.format("INSERT INTO TABLE %s SELECT DISTINCT %s FROM (SELECT %s AS %s FROM %s UNION ALL SELECT %s AS %s FROM %s) tmp;", new Object[] { allNodeListTableName, nodeNameColName, this.sourceNodeIdColName, nodeNameColName, tmpTripleTableName, this.targetNodeIdColName, nodeNameColName, tmpTripleTableName });

	     SQLExecutor.execSQL(sqlCmd);
	     long V = new OdpsTable(allNodeListTableName).getRecordCount();

	     String nodeIndexColName = "node_index";

	     this.mapTable4NameIndex = XLibSession.getTempTableName();
	     // appendID adds a node_index column, giving the node_name to node_index mapping that
	     // later steps and LinkAnalysis join on.
	     DataTools.appendID(allNodeListTableName, this.mapTable4NameIndex, nodeIndexColName, null);
	     OdpsTable.dropTempTable(allNodeListTableName);

	     String indexedTripleTableName = XLibSession.getTempTableName();
	     try {
	       // Both endpoints are translated through the same mapping table; the output columns are
	       // named "<column>_index", as the next call expects.
	       DataConvert.tripleWithMapToIndexedTriple(tmpTripleTableName, this.sourceNodeIdColName, this.targetNodeIdColName, this.edgeValueColName, this.mapTable4NameIndex, nodeNameColName, nodeIndexColName, this.mapTable4NameIndex, nodeNameColName, nodeIndexColName, indexedTripleTableName);

	       new OdpsTable(indexedTripleTableName);
	       this.spmatTableName = XLibSession.getTempTableName();

	       // Builds a V x V matrix; a null weight column is passed through as null.
	       DataConvert.indexedTripleToSparseMatrix(indexedTripleTableName, this.sourceNodeIdColName + "_index", this.targetNodeIdColName + "_index", this.edgeValueColName, null, Long.valueOf(V), Long.valueOf(V), this.spmatTableName);

	       this.adjacentMatrix = new OdpsMatrix(this.spmatTableName);
	     }
	     catch (Exception e)
	     {
	       throw e;
	     }
	     finally
	     {
	       // Intermediates are dropped on success and on failure; the filtered edge copy is
	       // dropped only if it is not the caller's own table.
	       OdpsTable.dropTempTable(indexedTripleTableName);

	       if (!tmpTripleTableName.equalsIgnoreCase(this.tripleTableName))
	         OdpsTable.dropTempTable(tmpTripleTableName);
	     }
	     return this.adjacentMatrix;
	   }

	   /**
	    * When an edge table already exists it is returned unchanged and the column name arguments
	    * are ignored. Otherwise the matrix becomes index triples, then name triples if a mapping
	    * exists. The columns are renamed to the caller's names, with "edge_value" as the weight
	    * default, and partitions are cleared because the new table has none.
	    */
	   private OdpsTable generateTripleTable(String sourceNodeIdColName, String targetNodeIdColName, String edgeValueColName)
	   throws Exception
	   {
	     if (otable != null) {
	       return this.otable;
	     }
	     if (adjacentMatrix == null) {
	       throw new RuntimeException("AdjacentMatrix should not be null");
	     }
	     String indexedTriples = XLibSession.getTempTableName();

	     DataConvert.sparseMatrixToIndexedTriple(this.spmatTableName, indexedTriples);

	     if (null != this.mapTable4NameIndex) {
	       OdpsTable t = new OdpsTable(indexedTriples);
	       String rName = t.colNames[0];
	       String cName = t.colNames[1];
	       // The index triple table may have no value column.
	       String vName = t.colNames.length > 2 ? t.colNames[2] : null;

	       this.tripleTableName = XLibSession.getTempTableName();

	       DataConvert.indexedTripleToTriple(indexedTriples, rName, cName, vName, this.mapTable4NameIndex, "node_name", "node_index", this.mapTable4NameIndex, "node_name", "node_index", this.tripleTableName);

	       OdpsTable.dropTempTable(indexedTriples);
	     } else {
	       this.tripleTableName = indexedTriples;
	     }

	     this.otable = new OdpsTable(this.tripleTableName);

	     this.sourceNodeIdColName = sourceNodeIdColName;
	     this.targetNodeIdColName = targetNodeIdColName;
	     this.edgeValueColName = edgeValueColName;
	     this.partitions = null;
	     if (this.edgeValueColName == null) this.edgeValueColName = "edge_value";

	     // The rename makes later SQL address the columns by the caller's names.
	     OdpsTable.changeClumnNames(this.tripleTableName, this.otable.getColNames(), new String[] { this.sourceNodeIdColName, this.targetNodeIdColName, this.edgeValueColName });

	     // Reloads the table metadata so that colNames and class lookups see the new names.
	     this.otable.update();

	     return this.otable;
	   }

	   /**
	     * 将当前图的信息写入指定的表名，该表的格式为一个邻接矩阵，可以用于后续处理。同时节点的名称和索引之间的映射表也会被存入nodeMappingTableName中
	     * @param adjacentMatrixName 指定新邻接矩阵的名字
	     * @param nodeMappingTableName 指定节点映射表的名字
	     * @throws Exception
	     */
	   public void saveTo(String adjacentMatrixName, String nodeMappingTableName)
	   throws Exception
	   {
	     if ((null == adjacentMatrixName) || (adjacentMatrixName.isEmpty())) {
	       throw new Exception("invalid adjacentMatrixName");
	     }
	     if ((null == nodeMappingTableName) || (nodeMappingTableName.isEmpty())) {
	       throw new Exception("invalid nodeMappingTableName");
	     }

	     if (OdpsTable.exists(adjacentMatrixName)) {
	       throw new Exception(String.format("adjacentMatrix[%s] is exist.", new Object[] { adjacentMatrixName }));
	     }
	     if (OdpsTable.exists(nodeMappingTableName)) {
	       throw new Exception(String.format("nodeMappingTable[%s] is exist.", new Object[] { nodeMappingTableName }));
	     }

	     // Makes sure the matrix, and for edge-list graphs the mapping table, exist before
	     // anything is written.
	     generateAdjacentMatrix();
	     boolean isTemp = false;

	     // A matrix graph without a mapping table gets a default mapping sized to its node count.
	     if (null == this.mapTable4NameIndex) {
	       String tmpTable = GraphUtil.generateDefaultNodeMappingTable(getNodesCount());
	       OdpsTable.rename(tmpTable, nodeMappingTableName);
	       OdpsTable.dropTempTable(tmpTable);
	     } else {
	       // A session temp table is moved by renaming it; a table the caller supplied is copied,
	       // so the original stays in place.
	       if (XLibSession.isInTempTableNameList(this.mapTable4NameIndex)) {
	         OdpsTable.rename(this.mapTable4NameIndex, nodeMappingTableName);
	         OdpsTable.dropTempTable(this.mapTable4NameIndex);
	         isTemp = true;
	       } else {
	         DataTools.copyTable(this.mapTable4NameIndex, nodeMappingTableName);
	       }
	     }

	     // A temp matrix is renamed; a caller-supplied matrix is written out as a new table by
	     // multiplying it by 1.0.
	     if (XLibSession.isInTempTableNameList(this.spmatTableName)) {
	       OdpsTable.rename(this.spmatTableName, adjacentMatrixName);
	       OdpsTable.dropTempTable(this.spmatTableName);
	       isTemp = true;
	     } else {
	       OdpsMatrix.mul(this.adjacentMatrix, 1.0D, adjacentMatrixName);
	     }

	     // Once a temp table has been renamed, the object is re-initialised on the saved names.
	     if (isTemp) initWithAdjacentMatrix(adjacentMatrixName, nodeMappingTableName); 
	   }

	   /**
	     * 将当前图的信息写入指定的表名，该表的格式为一张边信息表(<source_vertex, end_vertex, edge_value>)，可以用于后续处理
	     * @param edgeListTableName 指定新表名
	     * @param sourceNodeIdColName 指定source node
	     * @param targetNodeIdColName 指定tgt node
	     * @param edgeValueColName 指定边权值
	     * @throws Exception
	     */
	   public void saveTo(String edgeListTableName, String sourceNodeIdColName, String targetNodeIdColName, String edgeValueColName)
	   throws Exception
	   {
	     if ((edgeListTableName == null) || (edgeListTableName.isEmpty())) {
	       throw new Exception("invalid edgeListTableName");
	     }
	     if (OdpsTable.exists(edgeListTableName)) {
	       throw new Exception(String.format("edgeListTable[%s] is exist", new Object[] { edgeListTableName }));
	     }

	     if ((null == sourceNodeIdColName) || (sourceNodeIdColName.isEmpty())) {
	       throw new IllegalArgumentException("invalid sourceNodeIdColName");
	     }
	     if ((null == targetNodeIdColName) || (targetNodeIdColName.isEmpty())) {
	       throw new IllegalArgumentException("invalid targetNodeIdColName");
	     }

	     // For a graph built from an edge list this keeps the original table and column names, and
	     // the partition filter still applies below.
	     generateTripleTable(sourceNodeIdColName, targetNodeIdColName, edgeValueColName);

	     // Target and source are the same table, so there is nothing to copy.
	     if (this.tripleTableName.equalsIgnoreCase(edgeListTableName)) {
	       return;
	     }
	     // No weight requested, so only the two endpoint columns are copied and renamed to the
	     // caller's names.
	     if (null == edgeValueColName) {
	       OdpsTable.create(edgeListTableName, new String[] { sourceNodeIdColName, targetNodeIdColName }, new Class[] { this.otable.getColClassByName(this.sourceNodeIdColName), this.otable.getColClassByName(this.targetNodeIdColName) });

	       String sqlCmd = String.format("INSERT INTO TABLE %s SELECT %s AS %s,%s AS %s from %s %s;", new Object[] { edgeListTableName, this.sourceNodeIdColName, sourceNodeIdColName, this.targetNodeIdColName, targetNodeIdColName, this.tripleTableName, getPartitionCondition() });

	       SQLExecutor.execSQL(sqlCmd);
	     } else {
	       // If the graph has no weight column, the weight column is typed Double and filled with
	       // the literal 1.0. For example, asking for weight column "w" on an unweighted graph
	       // gives every edge w = 1.0.
	       OdpsTable.create(edgeListTableName, new String[] { sourceNodeIdColName, targetNodeIdColName, edgeValueColName }, new Class[] { this.otable.getColClassByName(this.sourceNodeIdColName), this.otable.getColClassByName(this.targetNodeIdColName), this.otable.getColClassByName(this.edgeValueColName) == null ? Double.class : this.otable.getColClassByName(this.edgeValueColName) });

	       String sqlCmd = String.format("INSERT INTO TABLE %s SELECT %s AS %s,%s AS %s, %s AS %s from %s %s;", new Object[] { edgeListTableName, this.sourceNodeIdColName, sourceNodeIdColName, this.targetNodeIdColName, targetNodeIdColName, this.edgeValueColName == null ? Double.valueOf(1.0D) : this.edgeValueColName, edgeValueColName, this.tripleTableName, getPartitionCondition() });

	       SQLExecutor.execSQL(sqlCmd);
	     }
	   }
}

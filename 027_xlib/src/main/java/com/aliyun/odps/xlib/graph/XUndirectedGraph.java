/*
 * Represents an undirected graph held in ODPS tables, in one of two forms: an edge-list table with
 * source, target and an optional bigint or double value column, or a square sparse adjacency
 * matrix with an optional table mapping node names to indices. Starting from an edge list,
 * generateAdjacentMatrix builds the matrix lazily the first time getAdjacentMatrix, getEdgesCount,
 * getNodesCount or the matrix saveTo needs it. It collects the distinct node names, numbers them,
 * rewrites the edges as index pairs, mirrors each pair and stores a V-by-V sparse matrix. Starting
 * from a matrix, generateTripleTable goes the other way, folding mirrored entries into one row per
 * edge and mapping indices back to names when a mapping table is known. The fields hold the
 * results of either path, so each conversion runs at most once per object, and the two saveTo
 * methods write whichever form is asked for.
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

public class XUndirectedGraph {

    /**
     * Edge-list table; non-null means the edge-list form exists, which makes generateTripleTable
     * return it unchanged and lets generateAdjacentMatrix run.
     */
    OdpsTable otable = null;
    /**
     * Column names for the edge list; when the graph starts as a matrix they are filled in by
     * generateTripleTable with the names the caller passes to saveTo.
     */
    String tripleTableName = null, sourceNodeIdColName = null, targetNodeIdColName = null;
    String edgeValueColName = null;
    /**
     * Partition specs of the form "key=value/key2=value2"; null or empty means the whole table is
     * used.
     */
    String[] partitions = null;

    /**
     * Name of the sparse adjacency matrix table, set either by initWithAdjacentMatrix or by
     * generateAdjacentMatrix as a session temp table.
     */
    String spmatTableName = null;
    /**
     * Table with columns node_name and node_index; it stays null when the graph was given as a
     * matrix with no mapping table, in which case indices serve as node ids.
     */
    String mapTable4NameIndex = null;

    /**
     * Cached matrix; once set, generateAdjacentMatrix returns it without running any SQL.
     */
    OdpsMatrix adjacentMatrix = null;
    // the num of edges
    long E = -1;

    /**
     * Uses the first two columns as source and target, no edge value and the whole table.
     */
    public XUndirectedGraph(String edgeListTableName) throws Exception {
        this(edgeListTableName, null, null, null, null);
    }

    /**
     * UndirectedGraph
     * the input edge list table makes up the Undirected graph
     *
     * @param edgeListTableName
     * @param sourceNodeIdColName
     * @param targetNodeIdColName
     * @param edgeValueColName
     * @param partitions          partitions of edgeListTable to use, or null for the whole table
     * @throws Exception
     */
    public XUndirectedGraph(String edgeListTableName, String sourceNodeIdColName, String targetNodeIdColName,
                            String edgeValueColName, String[] partitions) throws Exception {
        tripleTableName = edgeListTableName;
        // check valid triple table
        otable = new OdpsTable(edgeListTableName);

        // At least two columns are required because the defaults below read colNames[0] and
        // colNames[1].
        if (otable.colNames.length < 2) {
            throw new RuntimeException("The table should have 2 or more cols!");
        }
        // A null name falls back to the first column; for a table (a, b, w) with no names given,
        // source is a and target is b.
        if (null == sourceNodeIdColName) {
            this.sourceNodeIdColName = otable.colNames[0];
        } else {
            this.sourceNodeIdColName = sourceNodeIdColName;
            if (!ArrayUtils.contains(otable.colNames, sourceNodeIdColName)) {
                throw new IllegalArgumentException(String.format(
                        "Invalid sourceNodeIdColName[%s]. It should be one column name of table[%s]", sourceNodeIdColName,
                        edgeListTableName));
            }
        }

        if (null == targetNodeIdColName) {
            this.targetNodeIdColName = otable.colNames[1];
        } else {
            this.targetNodeIdColName = targetNodeIdColName;
            if (!ArrayUtils.contains(otable.colNames, targetNodeIdColName)) {
                throw new IllegalArgumentException(String.format(
                        "Invalid targetNodeIdColName[%s]. It should be one column name of table[%s]", targetNodeIdColName,
                        edgeListTableName));
            }
        }
        // Checked after defaults are applied, so passing null for the source and the first
        // column's name for the target also fails here.
        if (this.sourceNodeIdColName.equals(this.targetNodeIdColName)) {
            throw new RuntimeException("The sourceNodeIdColName should not equal to the targetNodeIdColName!");
        }
        // An empty string is treated like null, meaning the graph is unweighted.
        this.edgeValueColName = (edgeValueColName == null || edgeValueColName.isEmpty()) ? null : edgeValueColName;
        if (null != edgeValueColName && !edgeValueColName.isEmpty()) {
            if (!ArrayUtils.contains(otable.colNames, edgeValueColName)) {
                throw new IllegalArgumentException(String.format(
                        "Invalid edgeValueColName[%s]. It should be one column name of table[%s]", edgeValueColName,
                        edgeListTableName));
            }
            // The type match is case-insensitive; any type other than bigint or double is
            // rejected.
            if (!otable.getColTypeByName(edgeValueColName).equalsIgnoreCase("bigint")
                    && !otable.getColTypeByName(edgeValueColName).equalsIgnoreCase("double")) {
                throw new IllegalArgumentException("Invalid TripleListTable. edgeValue should be bigint or double");
            }
        }
        // Partition specs are not parsed here, so a malformed spec only fails later, when
        // getPartitionCondition runs.
        this.partitions = partitions;
    }

    /**
     * Leaves otable null, so generateTripleTable takes the matrix-to-triples path when an edge
     * list is saved.
     */
    public XUndirectedGraph(String adjacentMatrixName, String nodeMappingTableName) throws Exception {
        //check valid adjacentMatrix
        initWithAdjacentMatrix(adjacentMatrixName, nodeMappingTableName);
    }

    /**
     * Also called by saveTo to point the object at newly saved tables after temp tables were
     * renamed; it does not touch the edge-list fields.
     */
    private void initWithAdjacentMatrix(String adjacentMatrixName, String nodeMappingTableName) throws Exception {
        this.mapTable4NameIndex = nodeMappingTableName;
        this.spmatTableName = adjacentMatrixName;
        this.adjacentMatrix = new OdpsMatrix(this.spmatTableName);
        if (!this.adjacentMatrix.getMatrixType().equalsIgnoreCase("sparse")
                || this.adjacentMatrix.getRowSize() != this.adjacentMatrix.getColSize()) {
            throw new IllegalArgumentException(String.format("%s is not a valid AdjacentMatrix", adjacentMatrixName));
        }
        // The mapping table is optional and only validated against the matrix when a name is
        // given.
        if (mapTable4NameIndex != null && !GraphUtil.isValidNodeMappingTable(this.mapTable4NameIndex, this.adjacentMatrix)) {
            throw new IllegalArgumentException(String.format("%s is not a valid NodeMappingTable", mapTable4NameIndex));
        }
    }

    /**
     * Counts each undirected edge once. For edges (1,2) and (2,2) the matrix holds (1,2), (2,1)
     * and (2,2), so nonzero is 3, self-loops are 1, and E = (3-1)/2 + 1 = 2.
     */
    public long getEdgesCount() throws Exception, InterruptedException {
        if (this.E >= 0) {
            return E;
        }
        // May trigger the full matrix build if it has not happened yet.
        long tmp = GraphUtil.getSelfLoopsCount(this.getAdjacentMatrix());
        // non-self-loop edges are stored twice in the symmetric matrix
        this.E = (this.getAdjacentMatrix().getNonZero() - tmp) / 2 + tmp;
        return E;
    }

    /**
     * Row size equals V, the number of distinct node names found when the matrix was built from an
     * edge list.
     */
    public long getNodesCount() throws Exception {
        return this.getAdjacentMatrix().getRowSize();
    }

    /**
     * get adjacent matrix
     *
     * @return
     */
    OdpsMatrix getAdjacentMatrix() throws Exception {
        // The first call may run several SQL jobs; later calls return the cached matrix.
        return generateAdjacentMatrix();
    }

    /**
     * get adjacent matrix table name
     *
     * @return
     */
    String getAdjacentMatrixName() {
        return spmatTableName;
    }

    /**
     * get the name-index mapping table
     *
     * @return
     */
    String getNodeMappingTableName() {
        return mapTable4NameIndex;
    }

    /**
     * Builds an SQL filter from the partition specs. Each spec is split on "/" into key=value
     * pairs, kept in order, and the per-spec conditions are joined with OR; {"ds=1/hh=2","ds=3"}
     * yields "Where <cond for ds,hh> OR <cond for ds>".
     */
    private String getPartitionCondition() {
        if (partitions == null || partitions.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : partitions) {
            LinkedHashMap<String, String> partitionPair = new LinkedHashMap<String, String>();
            String[] splits = part.split("/");
            for (String split : splits) {
                String[] split1 = split.split("=");
                // A segment with no "=" or nothing after it, such as "ds=", leaves split1 with one
                // element and throws ArrayIndexOutOfBoundsException.
                partitionPair.put(split1[0], split1[1]);
            }
            OdpsTablePartition partitionInfo = new OdpsTablePartition();
            partitionInfo.setPartitionPair(partitionPair);
            partitionInfo.setLocation(part);
            if (sb.length() > 0) {
                sb.append(" OR ");
            }
            sb.append(partitionInfo.getPatitionCondition());
        }
        String ret = sb.toString();
        // Returns "" rather than a bare "Where " so callers can append the result to a query
        // unchanged.
        return ret.isEmpty() ? "" : "Where " + ret;
    }

    // get orignial triple table
    private String cloneTripleTable() throws Exception {
        // Returns the source table name itself when no filter applies; otherwise it copies the
        // matching rows and only the used columns into a new temp table.
        if (otable == null) {
            return null;
        }
        if (partitions == null || partitions.length == 0) {
            return tripleTableName;
        }
        String partConditionStr = this.getPartitionCondition();
        // Callers tell a copy from the original by comparing names, which is how
        // generateAdjacentMatrix decides whether to drop the result.
        if (partConditionStr.isEmpty()) {
            return tripleTableName;
        }
        String tmpTableName = XLibSession.getTempTableName();
        String sqlCmd = null;
        // generate the sql cmd by checking the otable schema
        if (edgeValueColName == null) {
            // Column classes are taken from the source table so the copy keeps the node and value
            // types.
            OdpsTable.create(tmpTableName, new String[]{sourceNodeIdColName, targetNodeIdColName},
                    new Class[]{otable.getColClassByName(sourceNodeIdColName),
                            otable.getColClassByName(targetNodeIdColName)});
            sqlCmd = String.format("INSERT INTO TABLE %s select %s,%s from %s %s", tmpTableName, sourceNodeIdColName,
                    targetNodeIdColName, tripleTableName, partConditionStr);
        } else {
            OdpsTable.create(tmpTableName, new String[]{sourceNodeIdColName, targetNodeIdColName, edgeValueColName},
                    new Class[]{otable.getColClassByName(sourceNodeIdColName),
                            otable.getColClassByName(targetNodeIdColName), otable.getColClassByName(edgeValueColName)});
            sqlCmd = String.format("INSERT INTO TABLE %s select %s,%s,%s from %s %s", tmpTableName, sourceNodeIdColName,
                    targetNodeIdColName, edgeValueColName, tripleTableName, partConditionStr);
        }
        SQLExecutor.execSQL(sqlCmd);
        return tmpTableName;
    }

    /**
     * if adjacent matrix exist,return it
     * else generate it
     *
     * @return
     * @throws Exception
     */
    private OdpsMatrix generateAdjacentMatrix() throws Exception {

        if (adjacentMatrix != null) {
            return adjacentMatrix;
        }

        // Reached only when neither form is available, since a matrix-built graph returns at the
        // cache check above.
        if (otable == null) {
            throw new RuntimeException("EdgeListTable should not be null");
        }
        // check et
        OdpsTable et = otable;
        // Sources and targets must share one class because both are written into the single
        // node_name column.
        Class nodeType = et.getColClassByName(sourceNodeIdColName);
        if(et.getColClassByName(targetNodeIdColName)!=nodeType){
            throw new Exception("Invalid EdgeListTable. The source's type is not equal with the target's type");
        }

        // generate full index
        String allNodeListTableName = XLibSession.getTempTableName();
        OdpsTable.create(allNodeListTableName, new String[]{"node_name"}, new Class[]{nodeType});
        // connect to one node list table
        String tmpTripleTableName = cloneTripleTable();
        // UNION ALL of sources and targets followed by DISTINCT lists every node once; edges (a,b)
        // and (b,c) give a, b and c, so V is 3.
        String sqlCmd = String.format("INSERT INTO TABLE %s " + "SELECT DISTINCT %s FROM "
                + "(SELECT %s AS %s FROM %s UNION ALL SELECT %s AS %s FROM %s) tmp;",
                allNodeListTableName,
                "node_name",
                sourceNodeIdColName,
                "node_name",
                tmpTripleTableName,
                targetNodeIdColName,
                "node_name",
                tmpTripleTableName);
        SQLExecutor.execSQL(sqlCmd);
        // get the vertex num
        long V = new OdpsTable(allNodeListTableName).getRecordCount();
        // generate the global index for each node
        this.mapTable4NameIndex = XLibSession.getTempTableName();
        // appendID writes node_index next to each name; the result is kept in mapTable4NameIndex
        // and used both for the index rewrite below and by saveTo.
        DataTools.appendID(allNodeListTableName, mapTable4NameIndex, "node_index", null);
        OdpsTable.dropTempTable(allNodeListTableName);

        // equal nodes should have same index
        String indexedTripleTableName = XLibSession.getTempTableName();
        String newIndexedTripleTableName = XLibSession.getTempTableName();
        try {
            // index for triple table
            DataConvert.tripleWithMapToIndexedTriple(tmpTripleTableName, sourceNodeIdColName, targetNodeIdColName,
                    edgeValueColName, mapTable4NameIndex, "node_name", "node_index", mapTable4NameIndex, "node_name",
                    "node_index", indexedTripleTableName);
            // double the triple table
            OdpsTable t = new OdpsTable(indexedTripleTableName);
            // The indexed triple table is expected to name its columns after the source and target
            // columns with an "_index" suffix.
            String rowName = sourceNodeIdColName + "_index";
            String colName = targetNodeIdColName + "_index";
            // Each pair is written in both orders and DISTINCT removes repeats, so (0,1) becomes
            // (0,1) and (1,0), while a self-loop (2,2) collapses to one entry; this is why
            // getEdgesCount halves only non-self-loop entries.
            if (edgeValueColName == null) {
                OdpsTable.create(newIndexedTripleTableName, new String[]{rowName, colName},
                        new Class[]{t.getColClassByName(rowName), t.getColClassByName(colName)});
                sqlCmd = String.format("INSERT INTO TABLE %s SELECT DISTINCT %s, %s FROM "
                                + "(SELECT %s AS %s, %s AS %s FROM %s UNION ALL "
                                + "SELECT %s AS %s, %s AS %s FROM %s) tmp;", newIndexedTripleTableName, rowName,
                        colName, rowName, rowName, colName, colName, indexedTripleTableName, colName, rowName, rowName,
                        colName, indexedTripleTableName);
            } else {
                OdpsTable.create(newIndexedTripleTableName, new String[]{rowName, colName, edgeValueColName},
                        new Class[]{t.getColClassByName(rowName), t.getColClassByName(colName),
                                t.getColClassByName(edgeValueColName)});
                sqlCmd = String.format("INSERT INTO TABLE %s SELECT DISTINCT %s, %s, %s FROM "
                                + "(SELECT %s AS %s, %s AS %s, %s FROM %s UNION ALL "
                                + "SELECT %s AS %s, %s AS %s, %s FROM %s) tmp;", newIndexedTripleTableName, rowName,
                        colName, edgeValueColName, rowName, rowName, colName, colName, edgeValueColName,
                        indexedTripleTableName, colName, rowName, rowName, colName, edgeValueColName,
                        indexedTripleTableName);
            }
            SQLExecutor.execSQL(sqlCmd);
            // generate adjacent matrix
            this.spmatTableName = XLibSession.getTempTableName();
            // Dimensions are V by V, matching the number of indices appendID assigned.
            DataConvert.indexedTripleToSparseMatrix(newIndexedTripleTableName, rowName, colName, edgeValueColName, null,
                    V, V, spmatTableName);
            this.adjacentMatrix = new OdpsMatrix(spmatTableName);
        } catch (Exception e) {
            throw e;
        } finally {
            // delete
            OdpsTable.dropTempTable(indexedTripleTableName);
            // Runs in the finally block, so both intermediate index tables are removed whether or
            // not the build succeeded.
            OdpsTable.dropTempTable(newIndexedTripleTableName);
            // Keeps the caller's own edge-list table from being dropped when cloneTripleTable
            // returned it unchanged.
            if (!tmpTripleTableName.equalsIgnoreCase(this.tripleTableName)) {
                OdpsTable.dropTempTable(tmpTripleTableName);
            }
        }
        return this.adjacentMatrix;
    }

    /**
     * Folds each index pair into (smaller, larger) order and removes duplicates, so mirrored
     * entries (1,0) and (0,1) both become (0,1). With a value column, DISTINCT covers the value
     * too, so the two entries merge only when their values are equal. The first two columns are
     * read as row and column, and an optional third as the value.
     */
    private String reduceIndexedTriples(String srcName) throws Exception {
        String dstName = XLibSession.getTempTableName();
        OdpsTable t = new OdpsTable(srcName);
        String rName = t.colNames[0];
        String cName = t.colNames[1];
        String vName = t.colNames.length > 2 ? t.colNames[2] : null;
        String sqlCmd = null;
        if (vName == null) {
            OdpsTable.create(dstName, new String[]{rName, cName},
                    new Class[]{t.getColClassByName(rName), t.getColClassByName(cName)});

            sqlCmd = String.format("INSERT INTO TABLE %s SELECT DISTINCT "
                            + " CASE WHEN %s < %s then %s else %s end as %s, "
                            + " CASE WHEN %s > %s then %s else %s end as %s "
                            + " FROM %s", dstName, rName, cName, rName, cName, rName, rName, cName, rName, cName, cName,
                    srcName);
        } else {
            OdpsTable.create(dstName, new String[]{rName, cName, vName},
                    new Class[]{t.getColClassByName(rName), t.getColClassByName(cName), t.getColClassByName(vName)});
            sqlCmd = String.format("INSERT INTO TABLE %s SELECT DISTINCT "
                            + " CASE WHEN %s < %s then %s else %s end as %s, "
                            + " CASE WHEN %s > %s then %s else %s end as %s, %s "
                            + " FROM %s", dstName, rName, cName, rName, cName, rName, rName, cName, rName, cName, cName,
                    vName, srcName);
        }
        SQLExecutor.execSQL(sqlCmd);
        return dstName;
    }

    /**
     * When an edge list already exists it is returned as is and the arguments are ignored;
     * otherwise the matrix is converted to one row per undirected edge.
     */
    private OdpsTable generateTripleTable(String sourceNodeIdColName, String targetNodeIdColName, String edgeValueColName)
            throws Exception {
        if (otable != null) {
            return otable;
        }
        if (adjacentMatrix == null) {
            throw new RuntimeException("AdjacentMatrix should not be null");
        }
        String oldIndexedTriples = XLibSession.getTempTableName();
        DataConvert.sparseMatrixToIndexedTriple(this.spmatTableName, oldIndexedTriples);
        // the pair may be not minimum
        String indexedTriples = reduceIndexedTriples(oldIndexedTriples);
        // delete oldIndexedTriples
        OdpsTable.drop(oldIndexedTriples);
        // With a mapping table, indices are turned back into node names; without one, the index
        // pairs themselves become the edge list.
        if (mapTable4NameIndex != null) {
            OdpsTable t = new OdpsTable(indexedTriples);
            String rName = t.colNames[0];
            String cName = t.colNames[1];
            String vName = t.colNames.length > 2 ? t.colNames[2] : null;
            tripleTableName = XLibSession.getTempTableName();
            // map the indices back to node names
            DataConvert.indexedTripleToTriple(indexedTriples, rName, cName, vName, mapTable4NameIndex, "node_name",
                    "node_index", mapTable4NameIndex, "node_name", "node_index", tripleTableName);
            // delete
            OdpsTable.dropTempTable(indexedTriples);
        } else {
            tripleTableName = indexedTriples;
        }

        // change the column names of the triples
        otable = new OdpsTable(tripleTableName);
        // The caller's names become the graph's column names; a missing value name becomes
        // "edge_value".
        this.sourceNodeIdColName = sourceNodeIdColName;
        this.targetNodeIdColName = targetNodeIdColName;
        this.edgeValueColName = edgeValueColName;
        // Cleared so getPartitionCondition returns "" for the generated table.
        partitions = null;
        if (this.edgeValueColName == null) {
            this.edgeValueColName = "edge_value";
        }
        OdpsTable.changeClumnNames(this.tripleTableName, otable.getColNames(), new String[]{this.sourceNodeIdColName,
                this.targetNodeIdColName, this.edgeValueColName});

        // Called after the rename and before saveTo looks up column classes by the new names.
        otable.update();
        return otable;
    }


    /**
     * Both names must be non-empty and must not exist yet; the matrix is built first if the graph
     * started as an edge list.
     */
    public void saveTo(String adjacentMatrixName, String nodeMappingTableName) throws Exception {
        if (adjacentMatrixName == null || adjacentMatrixName.isEmpty()) {
            throw new Exception("invalid adjacentMatrixName");
        }
        if (nodeMappingTableName == null || nodeMappingTableName.isEmpty()) {
            throw new Exception("invalid nodeMappingTableName");
        }
        if (OdpsTable.exists(adjacentMatrixName)) {
            throw new Exception(String.format("adjacentMatrix[%s] is exist.", adjacentMatrixName));
        }

        if (OdpsTable.exists(nodeMappingTableName)) {
            throw new Exception(String.format("nodeMappingTable[%s] is exist.", nodeMappingTableName));
        }

        generateAdjacentMatrix();
        boolean isTemp = false;
        // Without a mapping table, a default one is generated from the node count so the saved
        // pair is always complete.
        if (this.mapTable4NameIndex == null) {
            String tmpTable;
            tmpTable = GraphUtil.generateDefaultNodeMappingTable(getNodesCount());
            OdpsTable.rename(tmpTable, nodeMappingTableName);
            OdpsTable.dropTempTable(tmpTable);
        } else if (XLibSession.isInTempTableNameList(this.mapTable4NameIndex)) {
            OdpsTable.rename(this.mapTable4NameIndex, nodeMappingTableName);
            OdpsTable.dropTempTable(this.mapTable4NameIndex);
            isTemp = true;
        } else {
            DataTools.copyTable(this.mapTable4NameIndex, nodeMappingTableName);
        }
        // Same rule for the matrix: a temp matrix is renamed, a user matrix is copied.
        if (XLibSession.isInTempTableNameList(this.spmatTableName)) {
            OdpsTable.rename(this.spmatTableName, adjacentMatrixName);
            OdpsTable.dropTempTable(this.spmatTableName);
            isTemp = true;
        } else {
            // Scaling by 1.0 writes an identical copy of the matrix under the new name.
            OdpsMatrix.mul(adjacentMatrix, 1.0, adjacentMatrixName);
        }
        // After a rename the old temp names no longer refer to tables, so the fields are reset to
        // the saved names.
        if (isTemp) {
            initWithAdjacentMatrix(adjacentMatrixName, nodeMappingTableName);
        }
    }

    /**
     * The table name must be new and both node column names non-empty; the value column name is
     * optional.
     */
    public void saveTo(String edgeListTableName, String sourceNodeIdColName, String targetNodeIdColName,
                       String edgeValueColName) throws Exception {
        if (edgeListTableName == null || edgeListTableName.isEmpty()) {
            throw new Exception("invalid edgeListTableName");
        }
        if (OdpsTable.exists(edgeListTableName)) {
            throw new Exception(String.format("edgeListTable[%s] is exist", edgeListTableName));
        }
        if (sourceNodeIdColName == null || sourceNodeIdColName.isEmpty()) {
            throw new IllegalArgumentException("invalid sourceNodeIdColName");
        }
        if (targetNodeIdColName == null || targetNodeIdColName.isEmpty()) {
            throw new IllegalArgumentException("invalid targetNodeIdColName");
        }
        // For an edge-list graph this returns the existing table with its original column names,
        // which the AS clauses below rename to the requested ones.
        generateTripleTable(sourceNodeIdColName, targetNodeIdColName, edgeValueColName);
        if (tripleTableName.equalsIgnoreCase(edgeListTableName)) {
            return;
        }
        // With no value name requested, only the two node columns are written even if the graph
        // has values.
        if (edgeValueColName == null) {
            OdpsTable.create(edgeListTableName, new String[]{sourceNodeIdColName, targetNodeIdColName},
                    new Class[]{otable.getColClassByName(this.sourceNodeIdColName),
                            otable.getColClassByName(this.targetNodeIdColName)});
            // The partition filter is applied, so only the rows of the configured partitions are
            // saved; for a matrix-built graph it is "".
            String sqlCmd = String.format("INSERT INTO TABLE %s SELECT %s AS %s,%s AS %s from %s %s;", edgeListTableName, this.sourceNodeIdColName,
                    sourceNodeIdColName, this.targetNodeIdColName, targetNodeIdColName, tripleTableName,
                    getPartitionCondition());
            SQLExecutor.execSQL(sqlCmd);
        } else {
            // When the graph has no value column of its own, the new column falls back to Double
            // and every row gets the constant 1.0; an unweighted edge list saved with value column
            // w gives w = 1.0 on each row.
            OdpsTable.create(edgeListTableName,
                    new String[]{sourceNodeIdColName, targetNodeIdColName, edgeValueColName},
                    new Class[]{otable.getColClassByName(this.sourceNodeIdColName),
                            otable.getColClassByName(this.targetNodeIdColName),
                            otable.getColClassByName(this.edgeValueColName) == null ? Double.class
                                    : otable.getColClassByName(this.edgeValueColName)});
            String sqlCmd = String.format("INSERT INTO TABLE %s SELECT %s AS %s,%s AS %s, %s AS %s from %s %s;",
                    edgeListTableName, this.sourceNodeIdColName, sourceNodeIdColName, this.targetNodeIdColName,
                    targetNodeIdColName, this.edgeValueColName == null ? 1.0 : this.edgeValueColName, edgeValueColName,
                    tripleTableName, getPartitionCondition());
            SQLExecutor.execSQL(sqlCmd);
        }
    }

}

/*
 * Runs label-propagation community detection on an undirected graph by handing work to external
 * executables, either as one MPI job (labelPropagation, labelPropagation2) or as a multi-stage
 * Fuxi job of chained map tasks (labelPropagation2MR). Each entry point follows the same sequence.
 * It rejects an existing output table and checks that the label columns are double or bigint. When
 * the graph has a node-mapping table, it converts node ids to indices through GraphUtil, writing
 * into a temp table. It then sizes instances and memory from the node and non-zero counts, runs
 * the job synchronously and, when mapped, converts indices back into the requested table. The Msg
 * wrappers only turn a merge-type string into the integer code the worker variants take.
 */
package com.aliyun.odps.xlib.graph;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.XLibUtil;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiPipeNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MPICoresCalc;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static and share no state, so each call works only from its arguments and the
 * tables they name.
 */
public class CommunityDetection {
    /**
     * Builds a SELECT column list. For example, {"a","b"} with table "A" and separator "," gives
     * "A.a AS a,A.b AS b", and the same columns with a null table give "a,b". An empty array gives
     * "".
     */
    static String joinCols(String[] colNames, String tableName, String separator) {
        StringBuilder z = new StringBuilder();
        for (int i = 0; i < colNames.length; i++) {
            if (i > 0) {
                z.append(separator);
            }
            // A null tableName emits bare column names; otherwise each name is qualified and
            // aliased back to itself, so the result columns keep the source names after a join.
            if (tableName != null) {
                z.append(String.format("%s.%s AS %s", tableName, colNames[i], colNames[i]));
            } else {
                z.append(colNames[i]);
            }
        }
        return z.toString();
    }

    /**
     * Creates dstTableName and fills it by joining the source table with a mapping table, so each
     * row's node value is replaced by the mapping table's dstColName value. The extra columns are
     * carried over unchanged. The destination table is created before the INSERT runs, so the call
     * fails if that table already exists or cannot be created.
     */
    static void convertNode(String srcTableName, String srcNodeColName, String[] srcAppendColNames,
            String mapTableName, String srcColName, String dstColName, String dstTableName) throws Exception {
        OdpsTable srcTable = new OdpsTable(srcTableName);
        OdpsTable mapTable = new OdpsTable(mapTableName);

        // Column 0 is the node column and the remaining slots mirror srcAppendColNames in order,
        // so the two arrays must stay the same length and stay aligned.
        String[] dstCols = new String[1+srcAppendColNames.length];
        Class[] dstTypes = new Class[1+srcAppendColNames.length];
        dstCols[0] = srcNodeColName;
        // The node column takes the type of the mapped value column, not the source node column,
        // because the INSERT stores B.dstColName under the source node column's name.
        dstTypes[0] = mapTable.getColClassByName(dstColName);
        for (int i = 0 ; i < srcAppendColNames.length; i++) {
            dstCols[i+1] = srcAppendColNames[i];
            dstTypes[i+1] = srcTable.getColClassByName(srcAppendColNames[i]);
        }
        OdpsTable.create(dstTableName, dstCols, dstTypes, null, null);

        // With node "id", append column "w" and mapping columns "raw" and "idx", the statement
        // becomes "INSERT INTO TABLE out SELECT B.idx AS id,A.w AS w FROM src A JOIN map B ON
        // A.id=B.raw;". The inner join drops source rows that have no mapping.
        String sqlCmd = String.format("INSERT INTO TABLE %s SELECT B.%s AS %s,%s FROM %s A JOIN %s B ON A.%s=B.%s;",
                dstTableName,
                dstColName,
                srcNodeColName,
                joinCols(srcAppendColNames, "A", ","),
                srcTableName,
                mapTableName,
                srcNodeColName,
                srcColName
        );
        SQLExecutor.execSQL(sqlCmd);
    }

    /**
     * 社区发现算法（ Label Propagation 算法实现 ）
     * 【接口描述】社区发现算法，基于图中的点、边、边的权重数据，对每个点进行社区发现。
     * @param G XUndirectedGraph类型的图对象
     * @param labelTableName 带有label的数据表。
     * @param nodeColName labelTable中存储的node id 列名 。
     * @param labelColNames labelTable中存储的label的一组列名, 类型：double或bigint。
     * @param maxNumberIteration LPA算法最大迭代次数。
     * @param alpha 衰减系数。
     * @param needNormalizeTag 是否需要对返回结果进行归一化处理。
     * @param normalizeThreshold 阈值，当needNormalizeTag=true时生效。
     * @param algoIdx 算法选择参数
     * @param extraConstant 算法参数
     * @param epsilon 算法参数
     * @param outTableName 【必选】结果表名，如果存在，则抛出异常，表结构不用自己创建。
     * @param instCnt 启动的实例数，大于0时生效，否则由系统决定
     * @throws Exception
     */
    public static void labelPropagation(XUndirectedGraph G, String labelTableName, String nodeColName,
                                     String[] labelColNames,
                                     int maxNumberIteration, double alpha, boolean needNormalizeTag,
                                     double normalizeThreshold,
                                     int algoIdx, double extraConstant, double epsilon,
                                     String outTableName,
                                     int instCnt
    ) throws Exception {
        // The package URI and method name pick the MPI executable that MPIExecutor.syncExec
        // launches; the two must match each other.
        final String uri = "package://odps_xlib_mpid_b/xlab_undirected_graph_lpa_exe";
        final String method = "undigraph_lpa_mpi";

        if (outTableName == null || outTableName.isEmpty()) {
            throw new Exception("outTableName is empty");
        }

        // The result table is created by the job itself, so an existing table is refused before
        // any temp table is made or any resources are requested.
        if (OdpsTable.exists(outTableName)) {
            throw new Exception(String.format("outTable[%s] is exists", outTableName));
        }

        OdpsTable t = new OdpsTable(labelTableName);
        // Every listed label column must be double or bigint, compared case-insensitively. The
        // first other type stops the call before any conversion or job runs.
        for (int i = 0; i < labelColNames.length; i++) {
            String colType = t.getColTypeByName(labelColNames[i]);
            if (!colType.equalsIgnoreCase("double") && !colType.equalsIgnoreCase("bigint")) {
                throw new Exception("invalid labelColumn's Type, it should be double or bigint.");
            }
        }

        // dV is the node count and dE is the adjacency matrix's non-zero count. Both are doubles
        // so the memory formula below does not overflow int arithmetic.
        double dV = G.getNodesCount();
        double dE = G.getAdjacentMatrix().getNonZero();
        String  newLabelTableName = labelTableName;
        // When the graph carries a node-mapping table, labels are rewritten into a fresh temp
        // table keyed by index, and every later read uses newLabelTableName instead of the
        // caller's table.
        if (G.getNodeMappingTableName() != null) {
            //convert nodeTable to intTable
            String mapTableName = G.getNodeMappingTableName();
            newLabelTableName = XLibSession.getTempTableName();
            GraphUtil.convertNode2Idx(mapTableName, labelTableName, newLabelTableName, nodeColName, labelColNames);
        }

        int numLabels = labelColNames.length;
        // needMem is in bytes, because it is later divided by 1024*1024 to get megabytes. For
        // example, dE=7,000,000, dV=1,000,000 and one label give (38.5e6+4.5e6+28e6+6.2e6)*8+64,
        // which is about 617.6e6 bytes or about 589 MB in total.
        double needMem = (dE  * 5.5 + dV * numLabels * 4.5 +
               dE  * 4.0 + (dE / 7.0) * numLabels * 6.2) * 8.0 + 64.0;

        MPICoresCalc.Resource res = MPICoresCalc.adaptCalc(needMem);

        // No more instances are used than there are nodes, so each instance has at least one node
        // to own.
        if (G.getNodesCount() < res.instance) {
            res.instance = (int)G.getNodesCount();
        }

        // Above 2000 instances the count is capped, and memory is recomputed as the total spread
        // over 2000 instances.
        if (res.instance > 2000) {
            res.instance = 2000;
            res.memory = (int) (needMem / res.instance / 1024.0 / 1024.0);
        }

        // A positive instCnt overrides the computed count, even above 2000. For example, 617.6e6
        // bytes over 10 instances gives 58 MB, which is then raised to 2000.
        if (instCnt > 0) {
            res.instance = instCnt;
            res.memory = (int) (needMem / 1024.0 / 1024.0 / instCnt);
            if (res.memory < 2000) {
                res.memory = 2000;
            }
        }

        // This second node-count clamp catches an instCnt larger than the node count. The added 1
        // rounds the per-instance share up; for example, 5 nodes and instCnt=10 give 5 instances.
        if (G.getNodesCount() < res.instance) {
            res.instance = (int)G.getNodesCount();
            res.memory = (int) (needMem / res.instance / 1024.0 / 1024.0) + 1;
        }

        // The memory floor is applied last, so none of the branches above can leave less than 2000
        // MB per instance.
        if (res.memory < 2000) { //内存防御,至少2000M
            res.memory = 2000;
        }

        // The job runs one thread per instance. CPU is given in hundredths of a core, so 100
        // requests one core.
        int threadNum = 1;
        int cpu = threadNum * 100;

        OdpsTable labelTable = new OdpsTable(newLabelTableName);

        //为每个实例都输出相同labelTable
        String[] outColNames = new String[1+numLabels];
        Class[] outColTypes = new Class[1+numLabels];
        outColNames[0] = nodeColName;
        outColTypes[0] = labelTable.getColClassByName(nodeColName);
        for (int i = 0; i < numLabels; i++) {
            outColNames[i+1] = labelColNames[i];
            outColTypes[i+1] = Double.class;
        }

        // The input descriptor reads the same node and label columns from the (possibly converted)
        // label table.
        OdpsInputData labelData = new OdpsInputData(
                newLabelTableName,
                new String[0],
                outColNames
        );

        // With a mapping, the job writes indices to a temp table, and the caller's outTableName is
        // filled only after converting back.
        String tmpOutTableName = outTableName;
        if (G.getNodeMappingTableName() != null) {
            tmpOutTableName = XLibSession.getTempTableName();
        }

        OdpsOutputData dataB = new OdpsOutputData(tmpOutTableName, outColNames, outColTypes);
        // This check runs after every clamp, so it sees the final instance count against the total
        // bytes needed.
        MPICoresCalc.checkResourceValidity(res.instance, needMem);
        String[] calcResult = new String[1];


        // The executable receives the normalize flag as 0 or 1, not as a boolean string.
        int needNormalize = 0;//default value
        if (needNormalizeTag) {
            needNormalize = 1;
        }

        // Arguments are joined with "^" and read by position. The order here is adjacency
        // descriptor, output, label input, then the scalar options, which differs from
        // labelPropagation2, where input comes before output. This call blocks until the job ends,
        // and calcResult[0] receives the job's message.
        Instance.TaskStatus status = MPIExecutor.syncExec(
                method,
                XLibUtil.join("^",
                        G.getAdjacentMatrix().desc.toJson(),
                        dataB.toJson(),
                        labelData.toJson(),
                        Integer.toString(numLabels),
                        Integer.toString(maxNumberIteration),
                        Double.toString(alpha),
                        Integer.toString(needNormalize),
                        Double.toString(normalizeThreshold),
                        Integer.toString(algoIdx),
                        Double.toString(extraConstant),
                        Double.toString(epsilon),
                        Integer.toString(threadNum)
                ),
                cpu,
                res.memory,
                res.instance,
                uri,
                calcResult
        );
        // A cancelled job and any other non-success status are reported separately. Only the
        // failure message includes calcResult[0].
        if (Instance.TaskStatus.Status.CANCELLED == status.getStatus()) {
            throw new Exception("job is cancelled");
        } else if (Instance.TaskStatus.Status.SUCCESS != status.getStatus()) {
            throw new Exception("job is failed " + calcResult[0]);
        }

        // Runs only after a successful job: indices in the temp output are mapped back to node ids
        // in outTableName, and then the temp output is dropped.
        if (G.getNodeMappingTableName() != null) {
            String mapTableName = G.getNodeMappingTableName();

            //convert intTable to nodeTable
            GraphUtil.convertIdx2Node(mapTableName, tmpOutTableName, outTableName,
                    nodeColName, labelColNames);
            OdpsTable.dropTempTable(tmpOutTableName);
        }

    }


    /**
     * Validates the merge type and delegates to labelPropagation2 with every other argument
     * unchanged. A null mergeType throws NullPointerException, because equalsIgnoreCase is called
     * on it.
     */
    public static void labelPropagationMsg(XUndirectedGraph G, String labelTableName, String nodeColName,
                                     String labelColName,
                                     int maxNumberIteration, double alpha, double epsilon, String mergeType,
                                     String outTableName,
                                     int instCnt, int extraMem
    )throws Exception {

        // The merge type is matched case-insensitively: "sum" gives 1, "max" gives 2 and "prob"
        // gives 3. Any other string throws before any table work.
        int t = 1;
        if (mergeType.equalsIgnoreCase("sum")) {
            t = 1;
        } else if (mergeType.equalsIgnoreCase("max")) {
            t = 2;
        } else if (mergeType.equalsIgnoreCase("prob")) {
            t = 3;
        } else {
            throw new Exception("invalid mergeType");
        }
        labelPropagation2(G, labelTableName, nodeColName, labelColName, maxNumberIteration, alpha, epsilon, t,
                outTableName, instCnt, extraMem);
    }

    /**
     * A single-label MPI variant. It checks, converts, sizes and runs the job in the same way as
     * labelPropagation, but also applies extraMem and hard caps, and it passes an integer merge
     * code to the worker.
     */
    public static void labelPropagation2(XUndirectedGraph G, String labelTableName, String nodeColName,
                                         String labelColName,
                                         int maxNumberIteration, double alpha, double epsilon, int mergeType,
                                         String outTableName,
                                         int instCnt, int extraMem
    ) throws Exception {
        final String uri = "package://odps_xlib_mpid_a/xlab_undirected_graph_msg_lpa_exe";
        final String method = "undigraph_msg_lpa_mpi";

        if (outTableName == null || outTableName.isEmpty()) {
            throw new Exception("outTableName is empty");
        }

        if (OdpsTable.exists(outTableName)) {
            throw new Exception(String.format("outTable[%s] is exists", outTableName));
        }

        OdpsTable t = new OdpsTable(labelTableName);
        String colType = t.getColTypeByName(labelColName);
        if (!colType.equalsIgnoreCase("double") && !colType.equalsIgnoreCase("bigint")) {
            throw new Exception("invalid labelColumn's Type, it should be double or bigint.");
        }

        double dV = G.getNodesCount();
        double dE = G.getAdjacentMatrix().getNonZero();
        String  newLabelTableName = labelTableName;
        if (G.getNodeMappingTableName() != null) {
            //convert nodeTable to intTable
            String mapTableName = G.getNodeMappingTableName();
            newLabelTableName = XLibSession.getTempTableName();
            GraphUtil.convertNode2Idx(mapTableName, labelTableName, newLabelTableName, nodeColName,
                    new String[]{labelColName});
        }

        // With exactly one label, the memory formula is the multi-label one with numLabels fixed
        // at 1.
        int numLabels = 1;
        double needMem = (dE  * 5.5 + dV * numLabels * 4.5 +
                dE  * 4.0 + (dE / 7.0) * numLabels * 6.2) * 8.0 + 64.0;

        MPICoresCalc.Resource res = MPICoresCalc.adaptCalc(needMem);

        if (G.getNodesCount() < res.instance) {
            res.instance = (int)G.getNodesCount();
        }

        if (res.instance > 2000) {
            res.instance = 2000;
            res.memory = (int) (needMem / res.instance / 1024.0 / 1024.0);
        }

        if (instCnt > 0) {
            res.instance = instCnt;
            res.memory = (int) (needMem / 1024.0 / 1024.0 / instCnt);
            if (res.memory < 2000) {
                res.memory = 2000;
            }
        }

        if (G.getNodesCount() < res.instance) {
            res.instance = (int)G.getNodesCount();
            res.memory = (int) (needMem / res.instance / 1024.0 / 1024.0) + 1;
        }

        if (res.memory < 2000) { //内存防御,至少2000M
            res.memory = 2000;
        }

        // extraMem is added after the 2000 MB floor and the result is capped at 30000 MB. For
        // example, 2000+5000 gives 7000, and 2000+40000 is capped at 30000.
        res.memory += extraMem;
        if (res.memory > 30000) {
            res.memory = 30000;
        }
        // This 4000-instance cap applies after the node-count clamp and after any instCnt
        // override.
        if (res.instance > 4000) {
            res.instance = 4000;
        }

        int threadNum = 1;
        int cpu = threadNum * 100;

        OdpsTable labelTable = new OdpsTable(newLabelTableName);

        //为每个实例都输出相同labelTable
        String[] outColNames = new String[1+numLabels];
        Class[] outColTypes = new Class[1+numLabels];
        outColNames[0] = nodeColName;
        outColTypes[0] = labelTable.getColClassByName(nodeColName);
        outColNames[1] = labelColName;
        outColTypes[1] = Double.class;

        OdpsInputData labelData = new OdpsInputData(
                newLabelTableName,
                new String[0],
                outColNames
        );

        String tmpOutTableName = outTableName;
        if (G.getNodeMappingTableName() != null) {
            tmpOutTableName = XLibSession.getTempTableName();
        }

        OdpsOutputData dataB = new OdpsOutputData(tmpOutTableName, outColNames, outColTypes);
        MPICoresCalc.checkResourceValidity(res.instance, needMem);
        String[] calcResult = new String[1];

        // Here the label input comes before the output descriptor, followed by iterations, alpha,
        // epsilon, merge code and thread count, which is the positional order this executable
        // reads.
        Instance.TaskStatus status = MPIExecutor.syncExec(
                method,
                XLibUtil.join("^",
                        G.getAdjacentMatrix().desc.toJson(),
                        labelData.toJson(),
                        dataB.toJson(),
                        Integer.toString(maxNumberIteration),
                        Double.toString(alpha),
                        Double.toString(epsilon),
                        Integer.toString(mergeType),
                        Integer.toString(threadNum)
                ),
                cpu,
                res.memory,
                res.instance,
                uri,
                calcResult
        );
        if (Instance.TaskStatus.Status.CANCELLED == status.getStatus()) {
            throw new Exception("job is cancelled");
        } else if (Instance.TaskStatus.Status.SUCCESS != status.getStatus()) {
            throw new Exception("job is failed " + calcResult[0]);
        }

        // Index-to-node conversion and temp-table cleanup happen only on success; a failed job
        // throws first.
        if (G.getNodeMappingTableName() != null) {
            String mapTableName = G.getNodeMappingTableName();
            //convert intTable to nodeTable
            GraphUtil.convertIdx2Node(mapTableName, tmpOutTableName, outTableName,
                    nodeColName, new String[]{labelColName});
            OdpsTable.dropTempTable(tmpOutTableName);
        }

    }

    /**
     * Passing -1 for both limits lets the sizing logic pick the instance count and leaves the
     * memory floor at 2000 MB.
     */
    public static void labelPropagationMsgMR(XUndirectedGraph G, String labelTableName, String nodeColName,
                                          String labelColName,
                                          int maxNumberIteration, double alpha, double epsilon, String mergeType,
                                          String outTableName) throws Exception {
        labelPropagationMsgMR(G, labelTableName, nodeColName, labelColName, maxNumberIteration, alpha, epsilon,
                mergeType, outTableName, -1, -1);
    }


    /**
     * Maps mergeType exactly as labelPropagationMsg does (sum 1, max 2, prob 3), then delegates to
     * the MapReduce variant.
     */
    public static void labelPropagationMsgMR(XUndirectedGraph G, String labelTableName, String nodeColName,
                                             String labelColName,
                                             int maxNumberIteration, double alpha, double epsilon, String mergeType,
                                             String outTableName,
                                             int _instCnt, int _maxMem
    )throws Exception {

        int t = 1;
        if (mergeType.equalsIgnoreCase("sum")) {
            t = 1;
        } else if (mergeType.equalsIgnoreCase("max")) {
            t = 2;
        } else if (mergeType.equalsIgnoreCase("prob")) {
            t = 3;
        } else {
            throw new Exception("invalid mergeType");
        }
        labelPropagation2MR(G, labelTableName, nodeColName, labelColName, maxNumberIteration, alpha, epsilon, t,
                outTableName, _instCnt, _maxMem);
    }

    /**
     * Builds a Fuxi job in which InitLabelMapTask feeds a chain of MapTask_0 to MapTask_N through
     * pipes, with N being maxNumberIteration. It submits the job as JSON through XLibExecutor and
     * blocks until it ends. It also creates an adjacency-distribution temp table, which is dropped
     * once the job returns.
     */
    public static void labelPropagation2MR(XUndirectedGraph G, String labelTableName, String nodeColName,
                                           String labelColName,
                                           int maxNumberIteration, double alpha, double epsilon, int mergeType,
                                           String outTableName,
                                           int _instCnt, int _maxMem
    ) throws Exception {
        final String uri = "package://odps_xlib_mrd_c/graph_msg_lpa_mr_exe";
        final String method = "undigraph_msg_lpa_mr";

        if (outTableName == null || outTableName.isEmpty()) {
            throw new Exception("outTableName is empty");
        }

        if (OdpsTable.exists(outTableName)) {
            throw new Exception(String.format("outTable[%s] is exists", outTableName));
        }

        OdpsTable t = new OdpsTable(labelTableName);
        String colType = t.getColTypeByName(labelColName);
        if (!colType.equalsIgnoreCase("double") && !colType.equalsIgnoreCase("bigint")) {
            throw new Exception("invalid labelColumn's Type, it should be double or bigint.");
        }

        double dV = G.getNodesCount();
        double dE = G.getAdjacentMatrix().getNonZero();
        String  newLabelTableName = labelTableName;
        if (G.getNodeMappingTableName() != null) {
            //convert nodeTable to intTable
            String mapTableName = G.getNodeMappingTableName();
            newLabelTableName = XLibSession.getTempTableName();
            GraphUtil.convertNode2Idx(mapTableName, labelTableName, newLabelTableName, nodeColName,
                    new String[]{labelColName});
        }

        int numLabels = 1;
        //申请最小内存
        double needMem = dE * 3.0 * 8.0 + dV * 6.0 * 8.0 + 64.0;


        // 对不同的 instance 都申请相同大小的需求：
        MPICoresCalc.Resource ProcessRes = MPICoresCalc.adaptCalc(needMem);
        // The instance count from adaptCalc is tripled, and memory is recomputed as the total
        // spread over that larger count.
        ProcessRes.instance *= 3;
        ProcessRes.memory = (int) (needMem / ProcessRes.instance / 1024.0 / 1024.0);
        // A positive _instCnt replaces the computed count, and memory is recomputed as total bytes
        // over that count.
        if (_instCnt > 0) {
            ProcessRes.instance = _instCnt;
            ProcessRes.memory = (int) (needMem / ProcessRes.instance / 1024.0 / 1024.0);
        }


        // The instance count is capped at 6000, and memory is respread over the capped count.
        if (ProcessRes.instance > 6000) {
            ProcessRes.instance = 6000;
            ProcessRes.memory = (int) (needMem / ProcessRes.instance / 1024.0 / 1024.0);
        }

        // No more instances than nodes; the added 1 rounds the per-instance share up.
        if (G.getNodesCount() < ProcessRes.instance) {
            ProcessRes.instance = (int) G.getNodesCount();
            ProcessRes.memory = (int) (needMem / ProcessRes.instance / 1024.0 / 1024.0) + 1;
        }

        // 64 MB is added before the 2000 MB floor, and then _maxMem raises memory further. It is
        // used as a lower bound, so -1 changes nothing.
        ProcessRes.memory += 64;
        if (ProcessRes.memory < 2000) {
            ProcessRes.memory = 2000;
        }
        if (ProcessRes.memory < _maxMem) {
            ProcessRes.memory = _maxMem;
        }

        int ProcessInstCnt = ProcessRes.instance;

        int threadNum = 1;
        int cpu = threadNum * 100;

        // 获得初始输出表信息
        OdpsTable labelTable = new OdpsTable(newLabelTableName);
        String[] outColNames = new String[2];
        Class[] outColTypes = new Class[2];
        outColNames[0] = nodeColName;
        outColTypes[0] = labelTable.getColClassByName(nodeColName);
        outColNames[1] = labelColName;
        outColTypes[1] = Double.class;
        // 初值输入
        OdpsInputData InitLabelData = new OdpsInputData(
                newLabelTableName,
                new String[0],
                outColNames
        );
        // 输出标签数据表（注意根据是否需要建立map进行区分）
        String tmpOutTableName = outTableName;
        if (G.getNodeMappingTableName() != null) {
            tmpOutTableName = XLibSession.getTempTableName();
        }
        OdpsOutputData OutLabelData = new OdpsOutputData(tmpOutTableName, outColNames, outColTypes);
        // 创建 adj dist 临时表
        String adjDistTableName = XLibSession.getTempTableName();
        // The distribution table is generated for the final ProcessInstCnt, and its descriptor
        // names the inst_idx and row_offset columns. It must be built after sizing, because its
        // layout depends on the instance count.
        GraphUtil.generateAdjDist(G.getAdjacentMatrix(), ProcessInstCnt, adjDistTableName);
        OdpsInputData AdjDistData = new OdpsInputData(
                adjDistTableName,
                new String[0],
                new String[]{"inst_idx", "row_offset"}
        );

        // Init 阶段 Instance 分配
        int InitLabelMapTask_InstCnt = 100;
        int InitLabelMapTask_Memory = 2000;
        // The init stage is sized from the label table's row count rather than from the graph. For
        // example, 1,000,000 rows give 25.6e6 bytes, and the per-instance share is then raised to
        // at least 2048 MB.
        double needMemory = labelTable.getRecordCount() * 2.0 * 8.0 *1.6;
        InitLabelMapTask_InstCnt = ResourceEstimator.getInstanceNum(needMemory, false);
        InitLabelMapTask_Memory = (int)(needMemory / 1024.0 / 1024.0 / InitLabelMapTask_InstCnt);
        if (InitLabelMapTask_Memory < 2048) {
            InitLabelMapTask_Memory = 2048;
        }

        // paramHash holds the parameters shared by the tasks. When InitLabelMapTask copies it, it
        // holds only ProcessInstCnt and DistTableJson; the iteration keys are added afterwards, so
        // the init task never receives them.
        Map paramHash = new HashMap();//存储通用的 Parameters 参数
        paramHash.put("ProcessInstCnt", ProcessRes.instance);
        paramHash.put("DistTableJson", AdjDistData.toJson());

        // 定义任务
        FuxiJobNode mj = new FuxiJobNode();
        mj.Name = "undigraph_msg_lpa_mr";

        // 定义 InitLabelMapTask 任务 //
        FuxiTaskNode InitLabelMapTask = new FuxiTaskNode();
        InitLabelMapTask.InstanceCount = InitLabelMapTask_InstCnt;
        InitLabelMapTask.ExecutableUri = uri;
        InitLabelMapTask.Resource.CPU = 100;
        InitLabelMapTask.Resource.Memory = InitLabelMapTask_Memory;
        InitLabelMapTask.TaskWorkerClassName = "InitLabelMapTask";
        InitLabelMapTask.RetryTimes = 6;
        for (Object o : paramHash.keySet()) {
            InitLabelMapTask.Parameters.put(o.toString(), paramHash.get(o));
        }
        // InstanceCount is set per task after the shared copy, so the init task reports its own
        // count rather than the process count.
        InitLabelMapTask.Parameters.put("InstanceCount", InitLabelMapTask_InstCnt);
        InitLabelMapTask.Parameters.put("InitLabelTableJson", InitLabelData.toJson());

        mj.Description.Tasks.put("InitLabelMapTask", InitLabelMapTask);

        // 定义 MapTask_i 任务 //
        paramHash.put("InstanceCount", ProcessRes.instance);
        paramHash.put("AdjMatrixJson", G.getAdjacentMatrix().desc.toJson());
        paramHash.put("iterNum", maxNumberIteration);
        paramHash.put("alpha", alpha);
        paramHash.put("epsilon", epsilon);
        paramHash.put("mergeType", mergeType);
        // One task is created per iteration index from 0 to maxNumberIteration inclusive, so N
        // iterations produce N+1 map tasks; for example, 2 gives MapTask_0, MapTask_1 and
        // MapTask_2.
        for (int iterIdx = 0; iterIdx <= maxNumberIteration; iterIdx ++) {
            String taskName = String.format("MapTask_%d", iterIdx);
            FuxiTaskNode task = new FuxiTaskNode();
            task.InstanceCount = ProcessRes.instance;
            task.ExecutableUri = uri;
            task.Resource.CPU = 100;
            task.Resource.Memory = ProcessRes.memory;
            task.TaskWorkerClassName = taskName;
            // Map tasks are never retried, while the init task allows 6 retries.
            task.RetryTimes = 0;
            for (Object o1 : paramHash.keySet()) {
                task.Parameters.put(o1.toString(), paramHash.get(o1));
            }

            // Only the last map task receives the output table descriptor, so only it writes
            // results.
            if (iterIdx == maxNumberIteration) {
                task.Parameters.put("OutputTableJson", OutLabelData.toJson());
            }
            mj.Description.Tasks.put(taskName, task);
        }

        // 任务管道 Pipes 定义
        mj.Description.Pipes = new FuxiPipeNode[maxNumberIteration * 2 + 1];
        mj.Description.Pipes[0] = new FuxiPipeNode();
        mj.Description.Pipes[0].Source.AccessPoint = "InitLabelMapTask:toMapTask_0_label";
        mj.Description.Pipes[0].Destination.AccessPoint = "MapTask_0:fromInitLabelMapTask_label";
        mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE_NOSORT";

        // For step k, slot 2k+1 carries labels and slot 2k+2 carries messages from MapTask_k to
        // MapTask_k+1. The access-point names must match the ones the worker classes use.
        for (int k = 0; k < maxNumberIteration; ++k) {
            mj.Description.Pipes[k * 2 + 1] = new FuxiPipeNode();
            mj.Description.Pipes[k * 2 + 1].Source.AccessPoint =
                    String.format("MapTask_%d:toMapTask_%d_label", k, k+1);
            mj.Description.Pipes[k * 2 + 1].Destination.AccessPoint =
                    String.format("MapTask_%d:fromMapTask_%d_label", k+1, k);
            mj.Description.Pipes[k * 2 + 1].Mode = "MODE_MAP_REDUCE_NOSORT";

            mj.Description.Pipes[k * 2 + 2] = new FuxiPipeNode();
            mj.Description.Pipes[k * 2 + 2].Source.AccessPoint =
                    String.format("MapTask_%d:toMapTask_%d_msg", k, k+1);
            mj.Description.Pipes[k * 2 + 2].Destination.AccessPoint =
                    String.format("MapTask_%d:fromMapTask_%d_msg", k+1, k);
            // Only the message pipe into the final task uses MODE_MAP_REDUCE; every other pipe
            // uses MODE_MAP_REDUCE_NOSORT.
            mj.Description.Pipes[k * 2 + 2].Mode = (k+1 == maxNumberIteration) ? "MODE_MAP_REDUCE" : "MODE_MAP_REDUCE_NOSORT";
        }

        // The whole job node tree is serialized with GSON, so the public field names on the Fuxi
        // node classes become the JSON keys.
        MRJson jsonMR = new MRJson(XLibConstant.GSON.toJson(mj));

        // 启动任务
        String[] calcResult = new String[1];
        // On any non-success status, the adjacency-distribution temp table is dropped before a
        // RuntimeException carrying calcResult[0] is thrown. On success it is dropped just after
        // this block.
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            OdpsTable.dropTempTable(adjDistTableName);

            throw new RuntimeException("LPA_MR running failed: " + calcResult[0]);
        }
        OdpsTable.dropTempTable(adjDistTableName); //删除临时表

        // After success, indices in the temp output are mapped back to node ids in outTableName,
        // and then the temp output table is dropped.
        if (G.getNodeMappingTableName() != null) {
            String mapTableName = G.getNodeMappingTableName();
            //convert intTable to nodeTable
            GraphUtil.convertIdx2Node(mapTableName, tmpOutTableName, outTableName,
                    nodeColName, new String[]{labelColName});
            OdpsTable.dropTempTable(tmpOutTableName);
        }

    }



}

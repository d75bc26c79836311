/*
 * Trains, stores, loads and applies an SVD-based collaborative filtering model held in ODPS
 * tables. Training turns a (user, item, rating) table into indexed tuples plus a key map and then
 * into a sparse matrix. It factors that matrix into U, S and V with k components and stores U*S
 * and V as the two mode partitions of a tensor table, which TensorUtil.makeModel turns into the
 * model table; a JSON config row and an svdcf metadata tag complete it. loadModel reads that
 * config back, and predict and recommend use the returned model's tableName to pull the two factor
 * partitions. Scoring left-joins the rows to score with the U and V factor tables in SQL, then
 * runs an MR job that either writes a val per row or computes an RMSE; every intermediate result
 * goes to a fresh temporary table from XLibSession.
 */
package com.aliyun.odps.xlib.recommendation.collaborativefilting;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.io.OdpsTableWriter;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.dataproc.DataConvert;
import com.aliyun.odps.xlib.dataproc.DataTools;
import com.aliyun.odps.xlib.matrix.OdpsMatrix;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.statistics.OrderStat;
import com.aliyun.odps.xlib.statistics.TopStatPara;
import com.aliyun.odps.xlib.tensor.TensorUtil;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SvdCf {
    /**
     * Positions in inputColNames matter: index 0 is the user, 1 the item and 2 the rating, and the
     * same positions are reused later through the saved colNames and colTypes. k is the number of
     * factor columns kept and tol is handed unchanged to OdpsMatrix.svd.
     */
    public static SvdCfModel train(String inputTripleTableName, String[] inputPartitions, String[] inputColNames,
                               int k, double tol, String modelTableName) throws Exception {
        // 产生用于存放(indexed)tuple的表
        String tmpIndexTupleTableName = XLibSession.getTempTableName();
        System.out.println("tmpIndexTupleTableName: " + tmpIndexTupleTableName);

        // 产生用于存放映射文件的表
        String tmpMapTableName = XLibSession.getTempTableName();
        System.out.println("tmpMapTableName: " + tmpMapTableName);

        // 把tuple数据表转为(indexed)tuple表，同时记录映射表
        // 输入数据列：{user,item,rating}
        DataConvert.tupleToIndexedTupleWithMap(inputTripleTableName, inputColNames[2],
                new String[]{inputColNames[0], inputColNames[1]}, tmpMapTableName, tmpIndexTupleTableName);

        // 把indexed pattern的tuple表转为稀疏矩阵的格式
        String tmpSparseTable = XLibSession.getTempTableName();
        // The sparse matrix needs integer row and column indices, which is why the key map is
        // built first; the same map is later passed to makeModel and getModRanks.
        DataConvert.indexedTripleToSparseMatrix(tmpIndexTupleTableName, tmpSparseTable);

        // 产生临时矩阵存放U、V、S
        String tmpUTableName = XLibSession.getTempTableName();
        String tmpVTableName = XLibSession.getTempTableName();
        String tmpSTableName = XLibSession.getTempTableName();
        System.out.println("tmpUTableName: " + tmpUTableName);
        System.out.println("tmpVTableName: " + tmpVTableName);
        System.out.println("tmpSTableName: " + tmpSTableName);

        // SVD分解
        OdpsMatrix matA = new OdpsMatrix(tmpSparseTable);
        // The SVD writes U, S and V into the three named temporary tables with k components.
        OdpsMatrix.svd(matA, tmpUTableName, tmpSTableName, tmpVTableName, k, tol);

        // 把UV转为model表
        // U*S
        OdpsMatrix matUS = OdpsMatrix.mul(new OdpsMatrix(tmpUTableName), new OdpsMatrix(tmpSTableName));
        // 把US表转为多维数组张量矩阵表
        String tmpUSVTableName = XLibSession.getTempTableName();
        // U*S goes to partition p=mode000000, the user mode, and V to p=mode000001, the item mode,
        // which matches the user-then-item key order given to tupleToIndexedTupleWithMap.
        DataConvert.denseMatrixToTable(matUS.desc.getTableName(),
                null, tmpUSVTableName, "p=mode000000");
        // 把V转为表分区
        intoPartition(tmpVTableName, tmpUSVTableName, "p=mode000001", k);
        // 把张量矩阵表转为模型表
        TensorUtil.makeModel(2, tmpUSVTableName, tmpMapTableName, modelTableName);

        // 记录模型的信息
        OdpsTable otable = new OdpsTable(inputTripleTableName);
        SvdCfModel svdCfModel = new SvdCfModel();
        svdCfModel.k = k;
        svdCfModel.colNames = inputColNames;
        svdCfModel.colTypes = new String[inputColNames.length];
        // colTypes parallels colNames; predict uses colTypes[0] and colTypes[1] to pick the key
        // column names of the user and item partitions.
        for(int i  = 0; i < inputColNames.length; i++) {
            svdCfModel.colTypes[i] = otable.getColTypeByName(inputColNames[i]);
        }
        // modRanks holds the size of each of the two modes from the map; recommend reads
        // modRanks[1] as the item count.
        svdCfModel.modRanks = TensorUtil.getModRanks(tmpMapTableName, 2);

        svdCfModel.tableName = modelTableName;
        // writeConf opens the model table to read its columns, so it has to run after makeModel
        // has produced that table; setModelMeta then adds the tag that isModel and loadModel
        // check.
        writeConf(modelTableName, svdCfModel.toJson(), k);
        setModelMeta(modelTableName);
        return svdCfModel;
    }

    /***
     * predict
     * @param alsCfModel a loaded svd cf model
     * @param predictTableName table for predict, including items
     * @param inputPartitions partiton of predict table
     * @param outputTable  the output table
     * @param outputPartition partition name of output table
     * @throws Exception
     */
    public static void predict(SvdCfModel alsCfModel, String predictTableName, String[] inputPartitions,
                               String outputTable, String outputPartition) throws Exception {
        // Each factor partition is copied to its own table: the key column first, then
        // col0..col(k-1).
        String tmpUTable = XLibSession.getTempTableName();
        String tmpVTable = XLibSession.getTempTableName();

        // U and V are each read with the key column name of their own column's type: colTypes[0]
        // for the users in U and colTypes[1] for the items in V.
        getU(alsCfModel.tableName, "p=mode000000", AlsCf.getItemColName(alsCfModel.colTypes[0]), alsCfModel.k, tmpUTable);
        getU(alsCfModel.tableName, "p=mode000001", AlsCf.getItemColName(alsCfModel.colTypes[1]), alsCfModel.k, tmpVTable);
        String tmpJoin = XLibSession.getTempTableName();
        OdpsTable otable = new OdpsTable(predictTableName);
        // Only the first colNames.length-1 model columns are looked up, so with {user, item,
        // rating} the rating is skipped and rawTableIndex holds the positions of user and item,
        // which selects the two-column prediction path below.
        int[] rawTableIndex = new int[alsCfModel.colNames.length - 1];
        for(int i = 0; i < alsCfModel.colNames.length - 1; i++) {
            rawTableIndex[i] = findIndx(otable.colNames, alsCfModel.colNames[i]);
        }
        // Null U and V indexes mean all columns of the factor tables are used, key first; the S
        // table is null because U already contains S.
        predict(predictTableName, rawTableIndex, tmpUTable, null, null, tmpVTable, null, tmpJoin, outputTable);
    }

    /***
     *
     * @param svdCfModel a loaded svd cf model
     * @param recommendUserTableName table for recommendation
     * @param userColName the user name col of the table
     * @param topn top n for recommendation
     * @param outputTable the output table
     * @throws Exception
     */
    public static void recommend(SvdCfModel svdCfModel, String recommendUserTableName, String userColName,
                                 int topn, String outputTable) throws Exception {
        // userNum is the row count of the user table and itemNum the item mode size saved at
        // training; both size the generated index tuples.
        OdpsTable userTable = new OdpsTable(recommendUserTableName);
        long userNum = userTable.getRecordCount();
        long itemNum = svdCfModel.modRanks[1];
        String itemType = svdCfModel.colTypes[1];

        String tmpIndexTuple = XLibSession.getTempTableName();
        AlsCf.generateIndexTuple(tmpIndexTuple, userNum, itemNum);


        // 添加索引
        // 在生成的userMap表和itemMap表中分别添加append_userid和append_itemid列
        String userMap = XLibSession.getTempTableName();
        // appendID adds an append_userid column; the joins below match the tuple columns userid1
        // and itemid1 against these ids to turn index pairs back into user and item keys.
        DataTools.appendID(recommendUserTableName, new String[]{userColName},
                null, userMap, null, "append_userid", null);
        String itemMap = XLibSession.getTempTableName();
        // Item keys come from the model's item partition, read through the key column name that
        // matches the trained item type.
        DataTools.appendID(svdCfModel.tableName,
                new String[]{AlsCf.getItemColName(itemType)}, new String[]{"p=mode000001"},
                itemMap, null, "append_itemid", null);

        // 关联索引组合表
        String joinUserMap = XLibSession.getTempTableName();
        AlsCf.joinWithMap(tmpIndexTuple, "userid1", userMap, "append_userid", joinUserMap);
        String joinItemMap = XLibSession.getTempTableName();
        // The second join runs on the output of the first, so the result carries both the user and
        // the item keys for each index pair.
        AlsCf.joinWithMap(joinUserMap, "itemid1", itemMap, "append_itemid", joinItemMap);

        // 预测
        // 重命名列名
        AlsCf.renameCol(joinItemMap, AlsCf.getItemColName(itemType), svdCfModel.colNames[1]);
        // 原始表和预测输出表列索引的映射(输入表和输出表索引保存一样)
        // 下面的user和item的列索引都为0和1
        // 预测
        String predictTable = XLibSession.getTempTableName();
        // The prediction output has the user column, the item column and a Double column named
        // val.
        predict(svdCfModel, joinItemMap, null, predictTable, null);

        // 排序求TopN
        String topStatTable = XLibSession.getTempTableName();
        TopStatPara topStatPara = new TopStatPara();
        // 生成汇总参数
        topStatPara.SetParameters("1", new String[]{svdCfModel.colNames[1]}, new String[]{svdCfModel.colNames[0]},
                new String[]{"val"}, new String[]{"sum"}, topn, 0);
        // The groupByUnoin call below reads the columns group_<user>, object_<item> and sum_val_0,
        // so it depends on this group, object and sum setting and on the val column.
        OrderStat.topStatOneGroup(predictTable, null, topStatPara, topStatTable, null);

        // 按用户聚合推荐结果
        AlsCf.groupByUnoin(topStatTable, "group_" + svdCfModel.colNames[0],
                new String[]{"object_" + svdCfModel.colNames[1], "sum_val_0"}, svdCfModel.colNames[0],
                "recommend", outputTable);

    }

    // load and save model
    public static boolean isModel(String tableName) throws Exception {

        // A missing table raises an exception instead of returning false.
        if (!OdpsTable.exists(tableName)) {
            throw new Exception(tableName + " does not exist!");
        }

        String json = XLibMeta.getXlibMeta(tableName);

        XLibMetaNode xlibMeta = XLibConstant.GSON.fromJson(json, XLibMetaNode.class);
        // The model name comes from the table's xlib metadata JSON, which setModelMeta writes
        // during training.
        return xlibMeta.model.name == XLibMetaModelNode.ModelName.svdcf;
    }

    public static SvdCfModel loadModel(String modelTableName) throws Exception {

        if (!isModel(modelTableName)) {
            throw new Exception("model is not cf svd model!");
        }

        // Reads one record of the stringvalue column from the commonconf partition, which holds
        // the JSON that writeConf stored at training.
        OdpsTableInputStream otr = new OdpsTableInputStream(new OdpsTable(modelTableName), "p=commonconf", 1, new String[] {"stringvalue"});
        ArrayList r = otr.getRecordTemplate();
        otr.read(r);
        otr.close();
        SvdCfModel svdCfModel = XLibConstant.GSON.fromJson(String.valueOf(r.get(0)), SvdCfModel.class);
        // tableName is set from the argument, so a loaded model always points at the table it was
        // read from.
        svdCfModel.tableName = modelTableName;
        return svdCfModel;
    }

    /***
     *
     * @param tableName table to be used
     * @param outputTableName result of SVD
     * @param outPartition partition of the output table
     * @throws Exception
     */
    private static void intoPartition(String tableName, String outputTableName, String outPartition, int colNum) throws Exception {
        // Copies columns of one table into outPartition by appending two selections of the same
        // table side by side: column 0, then columns 1..colNum-1. For example, colNum=3 gives the
        // selections {0} and {1,2}; a colNum of 0 makes new int[-1] throw
        // NegativeArraySizeException.
        List<int[]> selectCols = new ArrayList<int[]>();
        selectCols.add(new int[]{0});
        int[] tmp = new int[colNum - 1];
        for(int i = 1; i < colNum; i++) {
            tmp[i - 1] = i;
        }
        selectCols.add(tmp);

        DataTools.appendColumns(new String[]{tableName, tableName}, selectCols, null,
                false, outputTableName, null, outPartition);
    }

    /**
     * Builds a table of the key column followed by col0..col(k-1) from one partition of the model
     * table; both selections read the same partition, so their rows line up. For example, k=2
     * gives the selections {key} and {col0, col1}.
     */
    private static void getU(String modelTableName, String partition, String mapColName, int k, String outputTableName) throws Exception {
        List<String[]> selectCols = new ArrayList<String[]>();
        selectCols.add(new String[]{mapColName});

        String[] tmp = new String[k];
        for(int i=0; i< k; i++){
            tmp[i] = "col" + String.valueOf(i);
        }
        selectCols.add(tmp);

        List<String[]> inputPartitionsInfos = new ArrayList<String[]>();
        inputPartitionsInfos.add(new String[]{partition});
        inputPartitionsInfos.add(new String[]{partition});

        DataTools.appendColumns(new String[]{modelTableName, modelTableName}, selectCols, inputPartitionsInfos,
                false, outputTableName, (String) null, (JobEventListener) null);
    }

    /**
     * Writes a single row to the commonconf partition with conf in the first column and null in
     * the rest, typed by the model table's own data columns.
     */
    public static void writeConf(String modelName, String conf, int k) throws Exception {
        OdpsTable otable = new OdpsTable(modelName);
        String[] colNames = otable.getColNames();
        Class[] colTypes = otable.getDataColTypes();
        Object[][] data = new Object[1][colNames.length];
        for (int i = 0; i < colNames.length; ++i) data[0][i] = null;
        data[0][0] = conf;
        MTable mt = new MTable(colNames, colTypes, data);
        OdpsTableWriter.write(modelName, "p=commonconf", mt);
    }

    /**
     * Tags the table with the svdcf model name that isModel compares against.
     */
    private static void setModelMeta(String outModelTableName) throws Exception {
        XLibMetaNode xmeta = new XLibMetaNode();
        xmeta.model = new XLibMetaModelNode();
        xmeta.model.name = XLibMetaModelNode.ModelName.svdcf;

        String json = XLibConstant.GSON.toJson(xmeta);
        XLibMeta.setXlibMeta(outModelTableName, json);
    }

    /**
     *
     * @param rawTable 原始输入表
     * @param rawTableIndex 传输recommend方法输入表的列索引(输入表和输出表索引保持一致)
     * @param tableU U表
     * @param tableUIndex U表的列索引
     * @param tableS S表
     * @param tableV V表
     * @param tableVIndex V表的列索引
     * @param tableJoinOut 关联后的输出表
     * @param tableOut 预测输出表
     * @return 计算结果
     * @throws Exception
     */
    private static String predict(String rawTable, int[] rawTableIndex, String tableU, int[] tableUIndex, String tableS,
                                  String tableV, int[] tableVIndex, String tableJoinOut, String tableOut) throws Exception {
        // Runs in one of two modes chosen by the number of raw columns: with two (user, item) it
        // writes scores to tableOut, otherwise it runs an RMSE job; either way it returns the
        // job's result string.
        if (rawTable == null || tableU == null || tableV == null) {
            throw new Exception("table string is null!");
        }
        Join(rawTable, rawTableIndex, tableU, tableUIndex, tableS, tableV, tableVIndex, tableJoinOut);

        OdpsInputData rawTableJson = new OdpsInputData(rawTable);
        OdpsInputData joinTableJson = new OdpsInputData(tableJoinOut);
        // The left outer joins keep every raw row, so a higher row count means some key matched
        // more than one row in U or V.
        if (rawTableJson.getRowSize() != joinTableJson.getRowSize()) {
            throw new Exception("tableu or tablev row_index is not unique!");
        }

        int rawTableCol = -1;
        int rawTableIndexFinal[] = null;
        // A null index uses every raw column, in table order.
        if (rawTableIndex == null) {
            rawTableCol = (int) rawTableJson.getColSize();
            rawTableIndexFinal = new int[rawTableCol];
            for (int i = 0; i < rawTableCol; i++) {
                rawTableIndexFinal[i] = i;
            }
        }
        else {
            rawTableCol = rawTableIndex.length;
            rawTableIndexFinal = rawTableIndex;
        }
        // 两列(user, item)为预测，否则为rmse计算
        boolean isPredict = rawTableCol == 2;

        // tableOut must be given exactly when predicting and must be null for RMSE.
        if (tableOut != null && !isPredict || tableOut == null && isPredict) {
            throw new Exception("parameters do not match!");
        }

        /**
         * raw table index
         */
        StringBuilder rawIndexSB = new StringBuilder();
        // Raw columns come first in the join output, so their indexes are 0..n-1 whatever their
        // positions in the raw table; for example, n=2 gives "0,1".
        for (int i = 0; i < rawTableCol; i++) {
            if (i != 0) {
                rawIndexSB.append(",");
            }
            rawIndexSB.append(i);
        }

        /***
         * table U V index
         */
        int remainderCol = (int) (joinTableJson.getColSize() - rawTableCol);
        if (remainderCol % 2 != 0) {
            throw new Exception("tableU or tableV col is wrong!");
        }
        int uvCol = remainderCol / 2;
        StringBuilder uIndexSB = new StringBuilder();
        StringBuilder vIndexSB = new StringBuilder();
        for (int i = 0; i < uvCol; i++) {
            if (i != 0) {
                uIndexSB.append(",");
                vIndexSB.append(",");
            }
            uIndexSB.append(i + rawTableCol);
            vIndexSB.append(i + rawTableCol + uvCol);
        }

        /**
         * mr attributes
         */
        // MR设置属性
        MRJson jsonMR = null;
        String inputTablenames[] = new String[]{tableJoinOut};
        String calcResult[] = new String[1];
        Instance.TaskStatus result;

        // The raw column names and types are read again to build the output schema; the column
        // count is checked once more against the selection.
        if (isPredict) {
            // check rawTable colum name and type
            OdpsTable rawTableMeta = new OdpsTable(rawTable);
            String rawTableColsNameTemp[] = rawTableMeta.getColNames();
            Class rawTableColsTypeTemp[] = rawTableMeta.getTypes();
            String[] rawTableColsName = null;
            Class[] rawTableColsType = null;
            if (rawTableIndex != null) {
                rawTableColsName = new String[rawTableIndex.length];
                rawTableColsType = new Class[rawTableIndex.length];
                FilterIndex(rawTableColsNameTemp, rawTableColsTypeTemp, rawTableIndex, rawTableColsName, rawTableColsType);
            }
            else {
                rawTableColsName = rawTableColsNameTemp;
                rawTableColsType = rawTableColsTypeTemp;
            }
            int rawTableCols = rawTableColsName.length;
            if (rawTableCols != 2) {
                throw new Exception("raw table cols is wrong!");
            }
            // predict out table should have 3 columes
            String outTableColsName[] = new String[3];
            Class outTableColsType[] = new Class[3];
            // The output keeps the raw user and item columns with their types and adds a Double
            // score named val, the column recommend ranks on.
            outTableColsName[0] = rawTableColsName[0];
            outTableColsType[0] = rawTableColsType[0];
            outTableColsName[1] = rawTableColsName[1];
            outTableColsType[1] = rawTableColsType[1];
            outTableColsName[2] = "val";
            outTableColsType[2] = Double.class;
            OdpsOutputData outData = new OdpsOutputData(tableOut, outTableColsName, outTableColsType);

            // parameters
            String jobName = "xlib_cf_predict";
            HashMap hm = new HashMap();
            hm.put("InputTable", joinTableJson.toJson());
            hm.put("OutputTable", outData.toJson());
            hm.put("RawTableIndex", rawIndexSB.toString());
            hm.put("TableUIndex", uIndexSB.toString());
            hm.put("TableVIndex", vIndexSB.toString());

            // MR instance num estimated from data size
            int mapInstanceNum = ResourceEstimator.getInstanceNum(joinTableJson.getColSize() * joinTableJson.getRowSize() * 8L, false);

            jsonMR = MRJsonBuilder.getCFPredictJson(jobName, "package://odps_xlib_mrd_a/criterion_mr",
                    mapInstanceNum, hm);
            result = XLibExecutor.syncExec(jsonMR, calcResult, null);
        }
        else {
            // parameters
            String jobName = "xlib_cf_rmse_dbg";
            HashMap hm = new HashMap();
            hm.put("InputTable", joinTableJson.toJson());
            hm.put("RawTableIndex", rawIndexSB.toString());
            hm.put("TableUIndex", uIndexSB.toString());
            hm.put("TableVIndex", vIndexSB.toString());

            // reduce parameters
            HashMap hr = new HashMap();
            // The row count is passed to the reducer, and a single reducer gets all the map
            // output.
            hr.put("RowCount", joinTableJson.getRowSize());

            // MR instance num estimated from data size
            int mapInstanceNum = ResourceEstimator.getInstanceNum(joinTableJson.getColSize() * joinTableJson.getRowSize() * 8L, false);
            int reduceInstanceNum = 1;

            jsonMR = MRJsonBuilder.getRmseJson(jobName, "package://odps_xlib_mrd_a/criterion_mr",
                    mapInstanceNum, reduceInstanceNum, hm, hr);
            result = XLibExecutor.syncExec(jsonMR, calcResult, null);
        }

        System.out.println("calcResult:" + calcResult[0]);

        // On failure the job's result string becomes the exception message.
        if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception(" " + calcResult[0]);
        }
        return calcResult[0];
    }

    private static void JoinInternal(String rawTable, String rawTableColName[], Class rawTableColType[],
                                     String tableU, String tableUColName[], Class tableUColType[],
                                     Object tableSValues[],
                                     String tableV, String tableVColName[], Class tableVColType[],
                                     String tableJoinOut) throws Exception
    {
        // The raw side must have 2 or 3 columns, U needs a key plus at least one factor, U and V
        // must have the same width, and S, if given, needs one value per factor column.
        if (rawTable == null || rawTableColName == null || rawTableColType == null
                || tableU == null || tableUColName == null || tableUColType == null
                || tableVColName == null || tableVColType == null
                || tableJoinOut == null
                || !(rawTableColName.length == 2 || rawTableColName.length == 3)
                || rawTableColName.length != rawTableColType.length
                || tableUColName.length < 2
                || tableUColName.length != tableVColName.length
                || tableUColName.length != tableUColType.length
                || tableVColName.length != tableVColType.length
                || (tableSValues != null && tableSValues.length != tableUColName.length - 1))
        {
            throw new Exception("join parameters error!");
        }

        /**
         * create join table
         */
        int rawCols = rawTableColName.length;
        int tableUCols = tableUColName.length;
        int tableVCols = tableVColName.length;
        // The key columns of U and V are not copied, so the width is raw + (U-1) + (V-1); for
        // example, 2 raw columns and U and V with 4 columns each give 8.
        String[] joinTableColName = new String[rawCols + tableUCols + tableVCols - 2];
        Class[] joinTableColType = new Class[rawCols + tableUCols + tableVCols - 2];
        int joinTableIndex = 0;
        for (int i = 0; i < rawCols; i++) {
            joinTableColName[joinTableIndex] = rawTableColName[i];
            joinTableColType[joinTableIndex] = rawTableColType[i];
            joinTableIndex++;
        }
        for (int i = 1; i < tableUCols; i++) {
            // The _u and _v suffixes keep apart U and V factor columns that share names such as
            // col0.
            joinTableColName[joinTableIndex] = tableUColName[i] + "_u";
            joinTableColType[joinTableIndex] = tableUColType[i];
            joinTableIndex++;
        }
        for (int i = 1; i < tableVCols; i++) {
            joinTableColName[joinTableIndex] = tableVColName[i] + "_v";
            joinTableColType[joinTableIndex] = tableVColType[i];
            joinTableIndex++;
        }
        new OdpsOutputData(tableJoinOut, joinTableColName, joinTableColType);

        /***
         * join table
         */
        StringBuilder sb = new StringBuilder();
        // "insert into" appends rows rather than replacing the table's contents.
        sb.append("insert into table ");
        sb.append(tableJoinOut);
        sb.append(" select ");
        for (int i = 0; i < rawCols; i++)
        {
            if (i == 0)
            {
                sb.append("a.");
                sb.append(rawTableColName[i]);
            }
            else
            {
                sb.append(", ");
                sb.append("a.");
                sb.append(rawTableColName[i]);
            }
        }
        // 有S时U的各列乘以对应的s值
        for (int i = 1; i < tableUCols; i++)
        {
            sb.append(", ");
            if (tableSValues != null) {
                sb.append(tableSValues[i - 1]);
                sb.append(" * ");
            }
            sb.append("b.");
            sb.append(tableUColName[i]);
        }
        for (int i = 1; i < tableVCols; i++)
        {
            sb.append(", ");
            sb.append("c.");
            sb.append(tableVColName[i]);
        }
        sb.append(" from ");
        sb.append(rawTable);
        // Raw column 0 joins the U key and raw column 1 joins the V key; a raw row with no match
        // keeps its place with NULL factor values.
        sb.append(" a left outer join ");
        sb.append(tableU);
        sb.append(" b on a.");
        sb.append(rawTableColName[0]);
        sb.append(" = b.");
        sb.append(tableUColName[0]);
        sb.append(" left outer join ");
        sb.append(tableV);
        sb.append(" c on a.");
        sb.append(rawTableColName[1]);
        sb.append(" = c.");
        sb.append(tableVColName[0]);
        sb.append(";");
        String joinSQL = sb.toString();
        System.out.println(joinSQL);

        SQLExecutor.execSQL(joinSQL);
    }

    private static void FilterIndex(String fromName[], Class fromType[],
                                    int index[],
                                    String toName[], Class toType[])
    {
        // toName and toType must be at least index.length long, and each index has to be a valid
        // position in the source arrays, or an ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < index.length; i++)
        {
            toName[i] = fromName[index[i]];
            toType[i] = fromType[index[i]];
        }
    }

    /**
     * Resolves the column names and types of the raw, U and V tables, applying an index selection
     * to each where one is given, checks their widths, reads the singular values if an S table is
     * given, and hands everything to JoinInternal.
     */
    private static void Join(String rawTable, int rawTableIndex[],
                             String tableU, int tableUIndex[],
                             String tableS,
                             String tableV, int tableVIndex[],
                             String tableJoinOut) throws Exception
    {
        if (rawTable == null || tableU == null || tableV == null)
        {
            throw new Exception("table string is null!");
        }

        /***
         * check rawTable colum name and type
         */
        OdpsTable rawTableMeta = new OdpsTable(rawTable);
        String rawTableColsNameTemp[] = rawTableMeta.getColNames();
        Class rawTableColsTypeTemp[] = rawTableMeta.getTypes();
        String[] rawTableColsName = null;
        Class[] rawTableColsType = null;
        if (rawTableIndex != null)
        {
            rawTableColsName = new String[rawTableIndex.length];
            rawTableColsType = new Class[rawTableIndex.length];
            FilterIndex(rawTableColsNameTemp, rawTableColsTypeTemp, rawTableIndex, rawTableColsName, rawTableColsType);
        }
        else
        {
            rawTableColsName = rawTableColsNameTemp;
            rawTableColsType = rawTableColsTypeTemp;
        }

        int rawTableCols = rawTableColsName.length;
        // Two columns mean user and item; three add a rating for the RMSE path.
        if (rawTableCols != 3 && rawTableCols != 2) {
            throw new Exception("raw table cols is wrong!");
        }

        /***
         * check tableU colum name and type
         */
        OdpsTable tableUMeta = new OdpsTable(tableU);
        String tableUColsNameTemp[] = tableUMeta.getColNames();
        Class tableUColsTypeTemp[] = tableUMeta.getTypes();
        String[] tableUColsName = null;
        Class[] tableUColsType = null;
        if (tableUIndex != null)
        {
            tableUColsName = new String[tableUIndex.length];
            tableUColsType = new Class[tableUIndex.length];
            FilterIndex(tableUColsNameTemp, tableUColsTypeTemp, tableUIndex, tableUColsName, tableUColsType);
        }
        else
        {
            tableUColsName = tableUColsNameTemp;
            tableUColsType = tableUColsTypeTemp;
        }

        int tableUCols = tableUColsName.length;

        /***
         * check tableV colum name and type
         */
        OdpsTable tableVMeta = new OdpsTable(tableV);
        String tableVColsNameTemp[] = tableVMeta.getColNames();
        Class tableVColsTypeTemp[] = tableVMeta.getTypes();
        String[] tableVColsName = null;
        Class[] tableVColsType = null;
        if (tableVIndex != null)
        {
            tableVColsName = new String[tableVIndex.length];
            tableVColsType = new Class[tableVIndex.length];
            FilterIndex(tableVColsNameTemp, tableVColsTypeTemp, tableVIndex, tableVColsName, tableVColsType);
        }
        else
        {
            tableVColsName = tableVColsNameTemp;
            tableVColsType = tableVColsTypeTemp;
        }

        int tableVCols = tableVColsName.length;
        if (tableUCols < 2 || tableVCols < 2 || tableUCols != tableVCols)
        {
            throw new Exception("tableU or tableV cols num is error!" + "tableUCols: " + tableUCols + " tableVCols: " + tableVCols);
        }

        // check joined table cols size
        int joinTableCols = rawTableCols + tableUCols + tableVCols - 2;
        // The joined table is capped at 1024 columns; for example, 3 raw columns with U and V of
        // 512 columns each give 1021 and pass.
        if (joinTableCols > 1024 || joinTableCols <= 0)
        {
            throw new Exception("table cols is out of bound!");
        }

        boolean isMe = false;
        Object allSO[] = null;
        // Without an S table allSO stays null and the U factors are copied unscaled.
        if (tableS != null)
        {
            OdpsTable tableSMeta = new OdpsTable(tableS);
            // S表为单列，或每个奇异值一列(取对角线)
            if (tableSMeta.getColNum() == 1) {
                isMe = false;
            }
            else if (tableSMeta.getColNum() == tableUCols - 1) {
                isMe = true;
            }
            else {
                throw new Exception("tableS format is error!");
            }
            ArrayList allS = null;
            if (isMe) {
                OdpsTableInputStream otis = new OdpsTableInputStream(tableS);
                ArrayList rec = otis.getRecordTemplate();
                if (rec.size() != tableUCols - 1) {
                    throw new Exception("table s col is error! cols: " + rec.size());
                }
                allS = new ArrayList<Object>();
                // In the square layout, row i is read and its column i is kept, which takes the
                // diagonal; for example, with 3 factors it keeps S[0][0], S[1][1] and S[2][2].
                for (int i = 0; i < tableUCols - 1; i++)
                {
                    if (!otis.read(rec))
                    {
                        throw new Exception("table s has not enough rows! rows: " + i);
                    }

                    allS.add(rec.get(i));
                }
            }
            else {
                OdpsTableInputStream otis = new OdpsTableInputStream(tableS);
                ArrayList rec = otis.getRecordTemplate();
                if (rec.size() != 1) {
                    throw new Exception("table s col is error! cols: " + rec.size());
                }
                allS = new ArrayList<Object>();
                // In the single-column layout, the first tableUCols-1 rows are taken in read
                // order, one singular value per row.
                for (int i = 0; i < tableUCols - 1; i++)
                {
                    if (!otis.read(rec))
                    {
                        throw new Exception("table s has not enough rows! rows: " + i);
                    }

                    allS.add(rec.get(0));
                }
            }
            allSO = allS.toArray();
        }

        JoinInternal(rawTable, rawTableColsName, rawTableColsType,
                tableU, tableUColsName, tableUColsType,
                allSO,
                tableV, tableVColsName, tableVColsType,
                tableJoinOut);
    }

    private static int findIndx(String [] colNames, String colName) throws Exception {
        for(int i = 0; i < colNames.length; i++) {
            // Only the requested name is lowercased, so the predict table's names must match it in
            // lowercase; for example, "UserId" finds a column named "userid". If no column
            // matches, an exception is thrown.
            if(colNames[i].equals(colName.toLowerCase())) {
                return i;
            }
        }
        throw new Exception("predict table col error!");
    }
}

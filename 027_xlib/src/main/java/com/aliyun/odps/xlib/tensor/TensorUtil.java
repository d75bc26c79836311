/*
 * Builds tensor model tables on ODPS and reads single modes back out of them. Each makeModel
 * overload fills in defaults and ends in the eleven-argument version. The defaults are mode
 * partitions p=mode000000 upward, every column of the U table, the fixed map value columns, and
 * optionally a data table split into feature columns plus a trailing label. The eleven-argument
 * version describes its inputs and output as JSON, estimates instance count and memory, and runs
 * one MapTask job synchronously, throwing if the job does not succeed. getModRanks counts records
 * per mode partition, and getMode copies one mode's key and factor columns into a new table
 * through SQL.
 */
package com.aliyun.odps.xlib.tensor;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.TypeConvert;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.aliyun.odps.xlib.util.XUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TensorUtil {
    /**
     * Output column names for the per-mode long columns appended after the map and U columns,
     * giving mod0, mod1, ... up to nMod-1.
     */
    static final String DATA_FEATURE_COLUMN_NAME_FORMAT = "mod%d";
    static final String DATA_LABEL_COLUMN_NAME = "u0";
    static final String DATA_PARTITION = "p=data";
    static final String U_COLUMN_NAME_FORMAT = "u%d";
    static final String MODE_PARTITION_FORMAT = "p=mode%06d";
    /**
     * Map value columns, one per key type. Their order matches the String, Long, Double, Date,
     * Boolean list in getMode, which picks a column by that position.
     */
    static final String MAP_COLUMN_NAMES[] = new String[]{"stringvalue","longvalue", "doublevalue", "datevalue", "booleanvalue"};

    /**
     * Joins the values with the separator between neighbours only, so {1,2,3} with "," gives
     * "1,2,3" and an empty array gives "".
     */
    static String ArrayToString(long[] L, String separator) {
        StringBuilder os = new StringBuilder();
        for (int i = 0; i < L.length; i++) {
            if (i > 0) os.append(separator);
            os.append(String.valueOf(L[i]));
        }
        return os.toString();
    }


    /**
     * Same joining as the long[] version, using String.valueOf, so a null element is written as
     * "null".
     */
    static<T> String ArrayToString(T[] L, String separator){
        StringBuilder os = new StringBuilder();
        for (int i = 0; i < L.length; i++) {
            if( i > 0 ) os.append(separator);
            os.append(String.valueOf(L[i]));
        }
        return os.toString();

    }

    /**
     * Builds a model without a data table: partitions p=mode000000 to p=mode(nMod-1), all columns
     * of the U table, and the fixed map value columns. No data partition is added to the output.
     */
    public static void makeModel(int nMod,
                           String uTableName,
                           String mapTableName,
                           String outTableName) throws Exception {

        // With nMod of 3 the list is p=mode000000, p=mode000001, p=mode000002, which also sets how
        // many mod columns the output gets.
        String[]  partList = new String[nMod];
        for(int i=0;i<nMod;i++){
            partList[i] = String.format(MODE_PARTITION_FORMAT, i);
        }

        OdpsTable u =  new OdpsTable(uTableName);
        TensorUtil.makeModel(uTableName, u.getColNames(), mapTableName,
                MAP_COLUMN_NAMES, partList,
                null, null, null, null,
                outTableName, null);
    }

    /*
    将mapTable的Keys拆分为若干个mod，并连接起来
     */
    static void makeModel(int nMod,
                          String uTableName,
                          String mapTableName,
                          String dataTableName,
                          String outTableName) throws Exception {

        String[] partList = new String[nMod];
        for (int i = 0; i < nMod; i++) {
            partList[i] = String.format(MODE_PARTITION_FORMAT, i);
        }

        OdpsTable u =  new OdpsTable(uTableName);
        // Passes on to the seven-argument overload, which reads the data table's columns and adds
        // the data output partition.
        TensorUtil.makeModel(uTableName, u.getColNames(), mapTableName, MAP_COLUMN_NAMES,  partList, dataTableName, outTableName);

    }

    static void makeModel(String uTableName,
                           String[] uTableCols,
                           String mapTableName,
                           String[] mapTableCols,
                           String[] modPartitionList,
                           String outTableName) throws Exception {
        String dataTableName = null;
        String[] dataTableCols =null;
        String dataLabelColName = null;
        String dataPartition = null;
        String outputDataPartition = null;
        // Every data-related argument is null, so the main overload builds no data input,
        // estimates no data instances and adds no data parameters.
        makeModel(uTableName,uTableCols,mapTableName,mapTableCols,modPartitionList,dataTableName, dataTableCols,dataLabelColName,dataPartition,outTableName,outputDataPartition);
    }

    static void makeModel(String uTableName,
                          String[] uTableCols,
                          String mapTableName,
                          String[] mapTableCols,
                          String[] modPartitionList,
                          String dataTableName,
                          String outTableName) throws Exception {
        OdpsTable t = new OdpsTable(dataTableName);
        // All columns but the last are features and the last is the label; a table a,b,c,y gives
        // features a,b,c and label y. The table needs at least one column, or the array size is
        // negative.
        String []dataTableCols = new String[t.getColNames().length-1];
        for(int i=0;i<dataTableCols.length;i++){
            dataTableCols[i] = t.getColNames()[i];
        }
        String dataLabelColName = t.getColNames()[dataTableCols.length];
        String dataPartition = null;
        // Data rows go to the extra p=data output partition, next to the mode partitions.
        String outputDataPartition = DATA_PARTITION;
        makeModel(uTableName,uTableCols,mapTableName,mapTableCols,modPartitionList,dataTableName, dataTableCols,dataLabelColName,dataPartition,outTableName,outputDataPartition);
    }



    //data_table 的数据都映射到mode_table里面,生成 MergeColsJob
    static void makeModel(String uTableName,
                           String[] uTableCols,
                           String mapTableName,
                           String[] mapTableCols,
                           String[] modPartitions,
                           String dataTableName,
                           String[] dataTableCols,
                           String dataLabelColName,
                           String dataPartition,
                           String outTableName,
                           String outputDataPartition) throws Exception {

        String uri = "package://odps_xlib_mpid_b/tensor_make_model";
        String method = "tensor_make_model";

        // The mode count comes from the partition list, so its length also sets the number of mod
        // output columns and mode instances.
        int modCnt = modPartitions.length;

        OdpsInputData uInput = new OdpsInputData(uTableName, modPartitions, uTableCols);
        OdpsInputData mapInput = new OdpsInputData(mapTableName, modPartitions, mapTableCols);
        OdpsInputData dataInput = null;

        if (dataTableName != null) {
            // The label is appended after the features so the job receives feature columns first
            // and the label last, matching DataTableColCnt, which counts features only.
            String cols[] = new String[dataTableCols.length + 1];
            for (int i = 0; i < dataTableCols.length; i++) {
                cols[i] = dataTableCols[i];
            }
            cols[dataTableCols.length] = dataLabelColName;

            // With no data partition given, the whole data table is read through an empty
            // partition list.
            if (dataPartition == null) dataInput = new OdpsInputData(dataTableName, new String[]{}, cols);
        }


        //定义输出表
        int nMod = modPartitions.length;

        // Output column order is map columns, then U columns, then one long column per mode; the
        // type array below is filled in the same order.
        List<String> outTableCols = new ArrayList<>();
        outTableCols.addAll(Arrays.asList(mapTableCols));
        outTableCols.addAll(Arrays.asList(uTableCols));
        for (int i = 0; i < nMod; i++) outTableCols.add(String.format(DATA_FEATURE_COLUMN_NAME_FORMAT, i));

        List<String> outTablePartitions = new ArrayList<>();
        outTablePartitions.addAll(Arrays.asList(modPartitions));
        if (outputDataPartition != null)   outTablePartitions.add(outputDataPartition);

        OdpsTable uTable = new OdpsTable(uTableName);
        OdpsTable mapTable = new OdpsTable(mapTableName);
        OdpsTable dataTable = null;

        if (dataTableName != null) dataTable = new OdpsTable(dataTableName);


        // Each type is taken from the source table by name, so a name missing from its table
        // yields whatever getColClassByName returns for it.
        Class[] outTableColTypes = new Class[outTableCols.size()];

        for (int i = 0; i < mapTableCols.length; i++) {
            outTableColTypes[i] = mapTable.getColClassByName(mapTableCols[i]);
        }
        for (int i = 0; i < uTableCols.length; i++) {
            outTableColTypes[i + mapTableCols.length] = uTable.getColClassByName(uTableCols[i]);
        }

        // st is the index of the first mod column; with 5 map columns and 4 U columns, mod0 lands
        // at index 9.
        int st = mapTableCols.length + uTableCols.length;
        for (int i = 0; i < nMod; i++) {
            outTableColTypes[i + st] = Long.TYPE;
        }

        // Job-side type strings, joined with spaces into OutputTableTypes, are kept parallel to
        // the output column list.
        String[] outTableColType4Job = new String[outTableColTypes.length];
        for (int i = 0; i < outTableColType4Job.length; i++) {
            outTableColType4Job[i] = TypeConvert.classToString4Job(outTableColTypes[i]);
        }

        //最终的输出对象
        OdpsOutputData out = new OdpsOutputData(outTableName,
                outTablePartitions.toArray(new String[outTablePartitions.size()]),
                outTableCols.toArray(new String[outTableCols.size()]),
                outTableColTypes);

        int instCnt = 0, memory = 1024;

        // One instance per mode, plus the instances estimated for the data table.
        instCnt += nMod;
        int dataInstCnt = 0, dataMemory = 0;
        if (dataInput != null) {
            //data， nMod个feature  + 1个label
            double dataMemoryCost = dataInput.getRecordCount() * 8.0 * (1 + modCnt);
            dataInstCnt = ResourceEstimator.getInstanceNum(dataMemoryCost, true);
            // Bytes are converted to megabytes and split across the estimated instances. This
            // assumes getInstanceNum returns at least 1, or the division is by zero.
            dataMemory = (int) ((dataMemoryCost / 1024 / 1024) / dataInstCnt);
        }
        instCnt += dataInstCnt;
        memory = Math.max(memory, dataMemory);
        // Memory is floored at 2048, so the 15 MB from the example above still asks for 2048 per
        // instance.
        if (memory < 2048) memory = 2048;

        Map paramHash = new HashMap();
        paramHash.put("UTableJson", uInput.toJson());
        paramHash.put("UTableColCnt", uInput.getColSize() );
        paramHash.put("MapTableJson", mapInput.toJson());
        paramHash.put("MapTableColCnt", mapInput.getColSize() );
        paramHash.put("PartitionList", StringUtils.join(modPartitions, " "));
        paramHash.put("OutputTableTypes", StringUtils.join(outTableColType4Job, " "));
        paramHash.put("OutputTableJson", out.toJson());
        paramHash.put("InstanceCount", String.valueOf(instCnt));

        // Data parameters are only set when a data table is named, and the job reads
        // OutputDataPartition to place data rows.
        if (dataTableName != null) {
            paramHash.put("DataTableJson", dataInput.toJson());
            if (dataPartition != null) paramHash.put("DataTableParition", dataPartition);
            paramHash.put("DataTableColCnt", dataTableCols.length);
            paramHash.put("OutputDataPartition", outputDataPartition);
        }
        paramHash.put("/SetLimit/core", "unlimited");

        FuxiJobNode mj = new FuxiJobNode();

        mj.Name = method;
        FuxiTaskNode mapTask = new FuxiTaskNode();

        // Every collected parameter is copied into the single MapTask. Numeric counts keep their
        // Integer type, while the instance count is passed as a string.
        for (Object key : paramHash.keySet()) mapTask.Parameters.put(key.toString(), paramHash.get(key));

        mapTask.InstanceCount = instCnt;
        mapTask.ExecutableUri = uri;
        mapTask.Resource.CPU = 100;
        mapTask.Resource.Memory = memory;
        mapTask.TaskWorkerClassName = "MapTask";
        mapTask.RetryTimes = 6;
        mj.Description.Tasks.put("MapTask", mapTask);

        MRJson jsonMR = new MRJson(XLibConstant.GSON.toJson(mj));

        // Single slot that the executor fills with its result text, used as the failure message.
        String[] calcResult = new String[1];
        // Blocks until the job ends; any status other than SUCCESS becomes a RuntimeException.
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS)
            throw new RuntimeException("MergeCols running failed: " + calcResult[0]);


    }

    /*
     * 获得每个mode的keys
     */
    public static long[] getModRanks(String mapTable,int nMod) throws Exception {
        // One entry per mode, each set to the record count of that mode's partition, whose name is
        // "p=mode" plus XUtil.formatInt(i, 6).
        long[] modRanks = new long[nMod];

        OdpsTable mapOTable = new OdpsTable(mapTable);
        for (int i = 0; i < nMod; i++) {
            modRanks[i] = mapOTable.getPartitionRecordCount("p=mode" + XUtil.formatInt(i, 6));
        }
        return modRanks;
    }


    /**
     * Writes mode modeId of the model to a new table: the mode's key column (named and typed as the
     * model's mode column) and its factor values u0..u(r-1), r being the mode's core rank, from the
     * mode's partition.
     */
    public static void getMode(String modelTableName, int modeId, CommonPara cp, String modeTableName)
            throws Exception {
        // Also catches the name overload's unknown-name case, where indexOf returns -1.
        if (modeId < 0 || modeId >= cp.modColnames.length) {
            throw new Exception("mode " + modeId + " not in model " + modelTableName);
        }
        Class keyType = TypeConvert.stringToClass(cp.modColTypes[modeId]);
        // The key type's position in this list selects the map value column. A type outside the
        // list gives index -1 and an ArrayIndexOutOfBoundsException.
        String keyCol = MAP_COLUMN_NAMES[Arrays.asList(String.class, Long.class, Double.class, Date.class,
                Boolean.class).indexOf(keyType)];
        // Per-mode ranks take priority, and the single coreRank applies to every mode when
        // coreRanks is null.
        int rank = cp.coreRanks != null ? (int) cp.coreRanks[modeId] : cp.coreRank;
        String[] cols = new String[rank + 1];
        Class[] types = new Class[cols.length];
        cols[0] = cp.modColnames[modeId];
        types[0] = keyType;
        StringBuilder select = new StringBuilder(keyCol + " AS " + cols[0]);
        for (int i = 0; i < rank; i++) {
            cols[i + 1] = TensorConstant.UColNamePrefix + i;
            types[i + 1] = Double.class;
            select.append(", ").append(cols[i + 1]);
        }
        OdpsTable.create(modeTableName, cols, types);
        // For mode 3, "p=mode000003" splits into "p" and "mode000003", giving WHERE p =
        // 'mode000003'.
        String[] part = String.format(MODE_PARTITION_FORMAT, modeId).split("=");
        SQLExecutor.execSQL(String.format("INSERT OVERWRITE TABLE %s SELECT %s FROM %s WHERE %s = '%s';",
                modeTableName, select, modelTableName, part[0], part[1]));
    }

    /**
     * Resolves the mode by its column name in cp.modColnames and delegates; an unknown name fails
     * the index range check.
     */
    public static void getMode(String modelTableName, String modeName, CommonPara cp, String modeTableName)
            throws Exception {
        getMode(modelTableName, Arrays.asList(cp.modColnames).indexOf(modeName), cp, modeTableName);
    }
}

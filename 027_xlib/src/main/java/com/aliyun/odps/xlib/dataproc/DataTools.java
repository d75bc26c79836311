/*
 * Runs table-level data jobs on ODPS: replacing a column through a mapping table, merging several
 * tables by columns or by rows, copying a table, casting columns to double, comparing two tables,
 * joining two tables side by side, adding a row-number column, and rewriting a plain table into a
 * partitioned one. Most public overloads only turn column names into indexes or nulls into
 * defaults and then fall through to a few workers: mergeTable, appendTableByXLibTask, appendID and
 * dynamicPartition. A worker reads schema and row counts through OdpsTable and OdpsInputData,
 * builds the output columns, and puts JSON descriptors of inputs and output into a parameter map.
 * It sizes the instance count from row and column counts and runs a job synchronously through
 * XLibExecutor or MPIExecutor, or builds a SQL statement for SQLExecutor. All methods are static
 * and hold no shared state; a failed job surfaces as a thrown Exception, usually carrying the
 * job's result text.
 */
package com.aliyun.odps.xlib.dataproc;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.xlib.common.OdpsDataFormat;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.io.OdpsTableReader;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.OdpsTablePartition;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.aliyun.odps.xlib.util.TableUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataTools {

    /**
     * Maps a column class to the type word sent to the col_join job as "colType". Wrapper and
     * primitive forms give the same word. Any class outside the six branches, for example a byte
     * array, ends in a RuntimeException, so replaceCol fails before any job starts.
     */
    private static String classToString4Type(Class type) {
        String ret = "";
        if (type == Double.class || type == double.class) {
            ret = "double";
        } else if (type == Integer.class || type == int.class) {
            ret = "int";
        } else if (type == Long.class || type == long.class) {
            ret = "long";
        } else if (type == Date.class) {
            ret = "datetime";
        } else if (type == Boolean.class || type == boolean.class) {
            ret = "short";
        } else if (type == String.class) {
            ret = "string";
        } else {
            throw new RuntimeException("Not support type: " + type.toString());
        }
        return ret;
    }

    /**
     * Builds the output schema from the input table, with the chosen column renamed and retyped,
     * and hands all descriptors to the col_join map job. The job does the value lookup; this
     * method only prepares its parameters and waits for it. For example, with column "city" at
     * index 2 and a mapping value column of type String, the output has "city_jn" of type String
     * at index 2 and every other column unchanged.
     */
    public static void replaceCol(String inputTableName, int selectColIndex,
            String wordMapTableName, int keyColIndex, int valueColindex, String outTableName) throws Exception {
        OdpsInputData inputTableJson = new OdpsInputData(inputTableName);  //输入的表格
        // The mapping input reads only the key and value columns, in that order, with no partition
        // filter.
        OdpsInputData mapTableJson = new OdpsInputData(wordMapTableName, null, new int[]{keyColIndex, valueColindex});  //映射关系
        OdpsTable in = new OdpsTable(inputTableName);
        String[] nameCols = in.getColNames();
        Class[] types = in.getTypes();
        // nameCols and types are changed in place and then used as the output schema, so only the
        // selected position differs from the input schema.
        nameCols[selectColIndex] = nameCols[selectColIndex] + "_jn";
        // The new type comes from the mapping table's value column, so the output column can have
        // a different type than the input column it replaces.
        types[selectColIndex] = new OdpsTable(wordMapTableName).getTypes()[valueColindex];
        // Computed before any job is built, so an unsupported value-column type stops the call
        // early.
        String typeStr = classToString4Type(types[selectColIndex]);
        //输出的表格的列名与表格的列类型
        OdpsOutputData outTable = new OdpsOutputData(outTableName, nameCols, types);
        String jobName = "replaceCol";
        Map map = new HashMap();
        map.put("inputTableJson", inputTableJson.toJson());   //把json放进map
        map.put("mapTableJson", mapTableJson.toJson());
        map.put("outputTableJson", outTable.toJson());
        map.put("selectColIdx", String.valueOf(selectColIndex));
        map.put("colType", typeStr);

        // One instance per 10,000,000 input rows, plus one, using integer division. For example,
        // 25,000,000 rows gives 2 + 1 = 3, and 9,999,999 rows gives 1. Beyond 10000 instances the
        // call is refused rather than capped, unlike mergeTable.
        int instanceNum = (int) (inputTableJson.getRowSize() / 10000000) + 1;
        if (instanceNum > 10000) {
            throw new Exception("input table is too big!");
        }
        MRJson jsonMR = MRJsonBuilder.getMapJobJson(jobName, instanceNum, 6000,
                "package://odps_xlib_mr_matrix/col_join", map);
        // One-element array that syncExec fills with the job's result text. It is read only to
        // build the failure message.
        String[] calcResult = new String[1];
        // Blocks until the job ends; no listener is passed, so the caller gets no progress events.
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult, null);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception("replaceCol job fail!:" + calcResult[0]);
        }
    }

    /**
     * 将一列按映射表转换成另一列,替换原列并在列名后加"_jn".
     *
     * @param inputTableName 输入带转换的表格
     * @param selectColIndex 要转换的列的序号
     * @param wordMapTableName 转换表（包含两列：第一列是待转换列的单值，第二列是转换结果
     * @param outTableName 输出表格(输入表格基础上替换该列）
     */
    public static void replaceCol(String inputTableName, int selectColIndex,
            String wordMapTableName, String outTableName) throws Exception {
        // Uses the mapping table's column 0 as key and column 1 as value.
        replaceCol(inputTableName, selectColIndex, wordMapTableName, 0, 1, outTableName);
    }

    /**
     * The constant name is sent to the job verbatim as "merge_mode", so renaming a constant
     * changes the job parameter. col_merge puts the selected columns of each table side by side
     * and needs equal row counts. row_merge stacks rows and needs matching column counts and
     * types.
     */
    public enum MergeMode {

        col_merge, row_merge

    };

    /**
     * 按列拼接多张表
     *
     * @param inputTableNames 待拼接的表格数组
     * @param selectCols 待拼接的列序号的list，实际的列的顺序是按照数组中列顺序堆叠的
     * @param inputPartitionsInfos 分区的信息数组，可为空
     * @param autoRenameCol 是否自动给列名加表序号前缀
     * @param outputTable 结果表名
     * @param outputTableColNames 结果表列名数组
     * @param outputPartitionStr 结果表分区字符串
     * @throws Exception
     */
    public static void appendColumns(String[] inputTableNames, List<int[]> selectCols, List<String[]> inputPartitionsInfos,
                                     boolean autoRenameCol, String outputTable, String[] outputTableColNames, String outputPartitionStr) throws Exception {
        // Index-based column merge with no job listener.
        mergeTable(inputTableNames, selectCols, inputPartitionsInfos, MergeMode.col_merge, autoRenameCol, outputTable, outputTableColNames, outputPartitionStr, null);
    }

    /**
     * 按列拼接多张表
     *
     * @param inputTableNames 待拼接的表格数组
     * @param inputSelectedColNamesList 待拼接的列名称的list，实际的列的顺序是按照数组中列顺序堆叠的
     * @param inputPartitionsList 待合并的输入表分区
     * @param autoRenameCol 是否自动给列名加表序号前缀
     * @param outputTableName 结果表名
     * @param outputTableColNames 指定结果表的列名
     * @param outputPartitionName 结果表分区
     * @throws Exception
     */
    public static void appendColumns(String[] inputTableNames
            , List<String[]> inputSelectedColNamesList
            , List<String[]>  inputPartitionsList
            , boolean autoRenameCol
            , String outputTableName
            , String[] outputTableColNames
            , String outputPartitionName
            , JobEventListener jel) throws Exception {
        // Resolves each table's column names to indexes through TableUtil, keeping table order. A
        // null name list stays null, and mergeTable then gives every table a null selection. A
        // null table array is rejected here only when names were given; otherwise mergeTable
        // rejects it.
        List<int[]> selectedColIndexes = new ArrayList<int[]>();
        if (null == inputSelectedColNamesList) {
            selectedColIndexes = null;
        } else if (null == inputTableNames) {
            throw new Exception("No input table names!");
        } else if (inputTableNames.length != inputSelectedColNamesList.size()) {
            throw new Exception("inputTableNames does not match the selectedColNames");
        } else {
            for (int i = 0; i < inputSelectedColNamesList.size(); i++) {
                selectedColIndexes.add(TableUtil.getSelectedColsIndex(inputTableNames[i]
                        , inputSelectedColNamesList.get(i)));
            }
        }
        // Same checks in mergeTable; the listener is passed through to the job.
        mergeTable(inputTableNames, selectedColIndexes, inputPartitionsList, MergeMode.col_merge, autoRenameCol, outputTableName, outputTableColNames, outputPartitionName, jel);
    }


    /**
     * 按列拼接多张表
     *
     * @param inputTableNames 待拼接的表格数组
     * @param inputSelectedColNamesList 待拼接的列名称的list，实际的列的顺序是按照数组中列顺序堆叠的
     * @param inputPartitionsList 待合并的输入表分区
     * @param autoRenameCol 是否自动给列名加表序号前缀
     * @param outputTableName 结果表名
     * @param outputPartitionName 结果表分区
     * @throws Exception
     */
    public static void appendColumns(String[] inputTableNames,
                                     List<String[]> inputSelectedColNamesList,
                                     List<String[]>  inputPartitionsList, boolean autoRenameCol, String outputTableName, String outputPartitionName) throws Exception {
        // No custom output names, so columns keep their source names, with the "t<i>_" prefix when
        // autoRenameCol is true.
        appendColumns(inputTableNames, inputSelectedColNamesList,
                inputPartitionsList, autoRenameCol, outputTableName, null, outputPartitionName, null);
    }

    /**
     * 按列拼接多张表
     * DataTools.appendColumns(inputTableNames, inputSelectedColNamesList, inputPartitionsList, autoRenameCol, outputTableName, outputPartitionName);
     *
     * @param inputTableNames 待拼接的表格数组
     * @param inputSelectedColNamesList 待拼接的列名称的list，实际的列的顺序是按照数组中列顺序堆叠的
     * @param inputPartitionsList 待合并的输入表分区
     * @param autoRenameCol 是否自动给列名加表序号前缀
     * @param outputTableName 结果表名
     * @param outputPartitionName 结果表分区
     * @throws Exception
     */
    public static void appendColumns(String[] inputTableNames,
                                     List<String[]> inputSelectedColNamesList,
                                     List<String[]>  inputPartitionsList, boolean autoRenameCol, String outputTableName, String outputPartitionName, JobEventListener jel) throws Exception {
        // Same as the previous overload, but forwards the listener.
        appendColumns(inputTableNames, inputSelectedColNamesList,
                inputPartitionsList, autoRenameCol, outputTableName, null, outputPartitionName, jel);
    }

    /**
     * 按行拼接多张表
     *
     * @param inputTableNames 待拼接的表格数组
     * @param selectCols 待拼接的列序号的list，实际的列的顺序是按照数组中列顺序堆叠的
     * @param inputPartitionsInfos 分区的信息数组，可为空
     * @param outputTable 结果表名
     * @param outputTableColNames 结果表列名数组
     * @param outputPartitionStr 结果表分区字符串
     * @throws Exception
     */
    public static void appendRows(String[] inputTableNames, List<int[]> selectCols
            , List<String[]> inputPartitionsInfos, String outputTable
            , String[] outputTableColNames, String outputPartitionStr) throws Exception {
        // Row merges never prefix column names; the first table's names are used unless
        // outputTableColNames overrides them.
        mergeTable(inputTableNames, selectCols, inputPartitionsInfos
                , MergeMode.row_merge, false
                , outputTable
                , outputTableColNames
                , outputPartitionStr
                , null);
    }

    /**
     * 按行拼接多张表
     *
     * @param inputTableNames 待拼接的表格数组
     * @param inputSelectedColNamesList 待拼接的列名称的list，实际的列的顺序是按照数组中列顺序堆叠的
     * @param inputPartitionsInfos 分区的信息数组，可为空
     * @param outputTable 结果表名
     * @param outputPartitionStr 结果表分区字符串
     * @throws Exception
     */
    public static void appendRows(String[] inputTableNames,
                                  List<String[]> inputSelectedColNamesList
            , List<String[]> inputPartitionsInfos
            , String outputTable
            , String outputPartitionStr) throws Exception {
        // Same name-to-index resolution as appendColumns; the i-th name array must belong to the
        // i-th table.
        List<int[]> selectedColIndexes = new ArrayList<int[]>();
        if (null == inputSelectedColNamesList) {
            selectedColIndexes = null;
        } else if (null == inputTableNames) {
            throw new Exception("No input table names!");
        } else if (inputTableNames.length != inputSelectedColNamesList.size()) {
            throw new Exception("inputTableNames does not match the selectedColNames");
        } else {
            for (int i = 0; i < inputSelectedColNamesList.size(); i++) {
                selectedColIndexes.add(TableUtil.getSelectedColsIndex(inputTableNames[i]
                        , inputSelectedColNamesList.get(i)));
            }
        }
        // No custom output names and no listener, so the output takes the first table's selected
        // column names.
        mergeTable(inputTableNames, selectedColIndexes, inputPartitionsInfos, MergeMode.row_merge, false, outputTable, null, outputPartitionStr, null);
    }

    /**
     * 按列或按行拼接多张表
     *
     * @param inputTableNames 待拼接的表格数组
     * @param selectColNames 待拼接的列名称的数组，实际的列的顺序是按照数组中列顺序堆叠的
     * @param inputPartitionsInfos 分区的信息数组，可为空
     * @param mergeMode 合并模式，按列或按行合并
     * @param autoRenameCol 是否自动给列名加表序号前缀
     * @param outputTable 结果表名
     * @param outputTableColNames 结果表列名称数组
     * @param outputPartitionStr 结果表分区字符串
     * @throws Exception
     */
    public static void mergeTable(String[] inputTableNames, String[][] selectColNames, String[][] inputPartitionsInfos, MergeMode mergeMode, boolean autoRenameCol, String outputTable, String[] outputTableColNames, String outputPartitionStr) throws Exception {
        // Array-based entry point that converts its arrays into the lists the private mergeTable
        // takes. selectColNames is indexed in parallel with inputTableNames, so it must not have
        // more rows than there are tables; with fewer rows, the size check in mergeTable throws.
        List<int[]> selectedColIndexes = new ArrayList<int[]>();
        List<String[]> selectedPartitions = new ArrayList<String[]>();
        if (null != inputTableNames && inputTableNames.length != 0) {
            if (null == selectColNames) {
                selectedColIndexes = null;
            } else {
                for (int i = 0; i < selectColNames.length; i++) {
                    selectedColIndexes.add(TableUtil.getSelectedColsIndex(inputTableNames[i], selectColNames[i]));
                }
            }
            if (null == inputPartitionsInfos) {
                selectedPartitions = null;
            } else {
                // addAll copies the wrapped array's rows into the mutable list. The private
                // mergeTable can then check its size like any other list.
                selectedPartitions.addAll(Arrays.asList(inputPartitionsInfos));
            }
            mergeTable(inputTableNames, selectedColIndexes, selectedPartitions, mergeMode, autoRenameCol, outputTable, outputTableColNames, outputPartitionStr, null);
        } else {
            throw new Exception("No input table names!");
        }
    }

    /**
     * Core of every merge. It validates the argument lists against the table count, then builds
     * one OdpsInputData per table and concatenates their JSON. Next it derives the output schema
     * for the chosen mode and checks row or column agreement. Last it sizes and runs the
     * append_mul_table map job. Each entry of selectCols and inputPartitionsInfos belongs to the
     * table at the same position.
     */
    private static void mergeTable(String[] inputTableNames, List<int[]> selectCols
            , List<String[]> inputPartitionsInfos
            , MergeMode mergeMode, boolean autoRenameCol, String outputTable
            , String[] outputTableColNames, String outputPartitionStr, JobEventListener jel) throws Exception {

        if (null == inputTableNames || 0 == inputTableNames.length) {
            throw new Exception("input table list is empty!");
        }
        // More than 100 input tables are refused before any table is read.
        if (inputTableNames.length > 100) {
            throw new Exception("inputTable number shoud be less than 100!");
        }
        // A null or empty selection list becomes one null entry per table. The actual columns are
        // then whatever OdpsInputData reports through getSelectedColsIndex, which is read later to
        // build the schema.
        if (selectCols == null || selectCols.isEmpty()) {
            selectCols = new ArrayList<int[]>();
            for (String inputTableName : inputTableNames) {
                selectCols.add(null);
            }
        }
        // Same defaulting for partitions: one null entry per table, so the lists always line up
        // with inputTableNames.
        if (inputPartitionsInfos == null || inputPartitionsInfos.isEmpty()) {
            inputPartitionsInfos = new ArrayList<String[]>();
            for (String inputTableName : inputTableNames) {
                inputPartitionsInfos.add(null);
            }
        }
        if (inputTableNames.length != selectCols.size()) {
            throw new Exception("inputTableNames does not match the selectedCols");
        }

        if (inputTableNames.length != inputPartitionsInfos.size()) {
            throw new Exception("inputTableNames does not match the inputPartitionsInfos");
        }

        if (selectCols.size() != inputTableNames.length || inputPartitionsInfos.size() != inputTableNames.length) {
            throw new Exception("selectCols and inputPartitionsInfos size error!");
        }
        ArrayList<Class> outputTableTypeList = new ArrayList<Class>();
        ArrayList<String> outputTableColNameList = new ArrayList<String>();

        long[] colsNum = new long[inputTableNames.length];   //用于存放输入表的列数
        long[] rowsNum = new long[inputTableNames.length];   //用于存放输入表的行数
        OdpsInputData[] inputDatas = new OdpsInputData[inputTableNames.length];  //用于存放输入表格的信息
        OdpsTable[] tables = new OdpsTable[inputTableNames.length];
        StringBuilder sbd = new StringBuilder();   //拼接字符串
        long totalNum = 0;   //表格的总大小。

        for (int i = 0; i < inputTableNames.length; i++) {
            // Each table is read once here. Its row count feeds the empty check, the row-equality
            // check for col_merge, and the instance count.
            inputDatas[i] = new OdpsInputData(inputTableNames[i], inputPartitionsInfos.get(i), selectCols.get(i));
            tables[i] = new OdpsTable(inputTableNames[i]);
            colsNum[i] = inputDatas[i].getColSize();
            rowsNum[i] = inputDatas[i].getRowSize();
            // totalNum counts cells, not rows. For example, tables of 3 and 2 selected columns
            // with 1,000,000 rows each give 5,000,000.
            totalNum = totalNum + colsNum[i] * rowsNum[i];
            // Any input with no rows stops the whole merge. copyTable relies on this when it
            // handles empty partitions and empty tables without calling appendColumns.
            if (rowsNum[i] <= 0) {
                throw new Exception("Table " + inputTableNames[i] + " is empty");
            }
            // Descriptors are joined with the '\001' character between them and none after the
            // last, in the same order as inputTableNames.
            if (i != inputTableNames.length - 1) {
                sbd.append(inputDatas[i].toJson()).append('\001');
            } else {
                sbd.append(inputDatas[i].toJson());
            }
        }
        // Reached only when every row count is positive, so this trips only when every table has
        // zero selected columns.
        if (totalNum == 0) {
            throw new Exception("inputTables is empty");
        }
        int totalColNum = 0;

        String[] colnames;

        Class[] coltypes;
        // The output schema is each table's selected columns concatenated in table order.
        if (mergeMode == MergeMode.col_merge) {
            for (int i = 0; i < inputTableNames.length; i++) {
                totalColNum = (int) (totalColNum + colsNum[i]);

                // The running column total is checked against XLibConstant.MAX_TABLE_COLUMN_NUM
                // after each table, so an oversized merge fails before names are collected for
                // later tables.
                if (totalColNum > XLibConstant.MAX_TABLE_COLUMN_NUM) {
                    throw new Exception("input selectedColNum shoud be less than 1024!");
                }
                int[] selectedColsIndex = inputDatas[i].getSelectedColsIndex();
                for (int j = 0; j < selectedColsIndex.length; j++) {
                    if (autoRenameCol == false) {
                        outputTableColNameList.add(tables[i].getColNames()[selectedColsIndex[j]]);
                    } else {
                        // The prefix uses the zero-based table position. For example, column "age"
                        // of the second table becomes "t1_age", which keeps equal names from
                        // different tables apart.
                        outputTableColNameList.add(new String("t" + i + "_" + tables[i].getColNames()[selectedColsIndex[j]]));
                    }

                    outputTableTypeList.add(tables[i].getTypes()[selectedColsIndex[j]]);
                }
            }
            // Every table must have the same row count as the first, because rows are paired by
            // position.
            for (int i = 1; i < rowsNum.length; i++) {
                if (rowsNum[i] != rowsNum[0]) {
                    throw new Exception("input row number is not same!");
                }
            }
            colnames = outputTableColNameList.toArray(new String[0]);
            coltypes = outputTableTypeList.toArray(new Class[0]);
        } else {
            //row_merge
            int[] selectedColsIndex = inputDatas[0].getSelectedColsIndex();
            // Row merges take names and types from the first table only.
            for (int j = 0; j < selectedColsIndex.length; j++) {
                outputTableColNameList.add(tables[0].getColNames()[selectedColsIndex[j]]);
                outputTableTypeList.add(tables[0].getTypes()[selectedColsIndex[j]]);
            }

            colnames = outputTableColNameList.toArray(new String[0]);
            coltypes = outputTableTypeList.toArray(new Class[0]);

            // Each later table must have the same number of selected columns, and the column
            // classes must match position by position. For example, (Long, String) against (Long,
            // Double) fails at j = 1. The count check comes first, so coltypes[j] stays in range.
            for (int i = 1; i < colsNum.length; i++) {
                if (colsNum[i] != colsNum[0]) {
                    throw new Exception("input col number is not same!");
                }
                selectedColsIndex = inputDatas[i].getSelectedColsIndex();
                for (int j = 0; j < selectedColsIndex.length; j++) {
                    if (tables[i].getTypes()[selectedColsIndex[j]] != coltypes[j]) {
                        throw new Exception("the col type is not match!");
                    }
                }
            }
        }

        // A non-empty name list replaces the derived names only when its length matches; types are
        // never replaced. A null or empty list keeps the derived names.
        if (null != outputTableColNames && 0 != outputTableColNames.length) {
            if (outputTableColNames.length != colnames.length) {
                throw new Exception("outputTableColNames length error!");
            } else {
                colnames = outputTableColNames;
            }
        }

        String[] targetPartitions;
        // A non-empty partition string becomes the single target partition; null or empty gives no
        // target partition.
        if (null != outputPartitionStr && !outputPartitionStr.isEmpty()) {
            targetPartitions = new String[]{outputPartitionStr};
        } else {
            targetPartitions = null;
        }

        OdpsOutputData outdt = new OdpsOutputData(outputTable, targetPartitions, colnames, coltypes);
        String jobName = new String("mergetable");
        Map map = new HashMap();
        map.put("merge_mode", mergeMode.toString());
        map.put("inputtables", sbd.toString());
        map.put("output", outdt.toJson());
        map.put("outputpartition", outputPartitionStr);
        // One instance per 5,000,000 cells, plus one, tripled when five or more tables are merged,
        // and capped at 10000. For example, 12,000,000 cells from 6 tables gives (2 + 1) × 3 = 9.
        int instanceNum = (int) (totalNum / 5000000) + 1;

        if (inputTableNames.length >= 5) {
            instanceNum = instanceNum * 3;
        }

        if (instanceNum > 10000) {
            instanceNum = 10000;
        }
        // The final count also goes into the parameter map, so the job sees the same number it was
        // launched with.
        map.put("instanceCount", String.valueOf(instanceNum));

        MRJson jsonMR = MRJsonBuilder.getMapJobJson(jobName, instanceNum, 2000, "package://odps_xlib_mr_matrix/append_mul_table", map);
        String[] calcResult = new String[1];
        // Blocks until the job ends, forwarding the listener.
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult, jel);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception("mergeTable job fail!:" + calcResult[0]);
        }

    }

    /**
     * 复制整张表
     * 如果输入表不是分区表，source表没有数据，则clone结构
     *
     * @param src 输入表
     * @param dest 输出表
     * @throws Exception
     */
    public static void copyTable(final String src, final String dest) throws Exception {
        // A partitioned source is copied one partition at a time on a thread pool. An
        // unpartitioned source is either rebuilt empty through SQL or copied through
        // appendColumns. The xlib meta string is copied last, so it is not copied when any data
        // step throws.
        OdpsTable srcTable = new OdpsTable(src);
        List<OdpsTablePartition> pList = srcTable.listPartitionsInfo();
        if (pList != null && !pList.isEmpty()) {
            // Five worker threads; each partition becomes one task.
            ExecutorService executor = Executors.newFixedThreadPool(5);
            List<Future<String>> resultList = new ArrayList<Future<String>>();
            // The object is not kept, so this line matters only for what the constructor does with
            // dest and the full partition list, before any per-partition task runs.
            new OdpsOutputData(dest, OdpsTablePartition.toString(pList), srcTable.getColNames(), srcTable.types);

            for (final OdpsTablePartition p : pList) {
                // Each task returns null on success or an error message on failure. Exceptions are
                // logged and turned into a return value, so one failed partition does not stop the
                // others.
                Callable callable = new Callable() {
                    public Object call() {
                        try {
                            /*
                             * 对应 appendColumns 一次读取一个分区, 当分区为空时, 直接在目标表中添加该空分区
                             */
                            final String src_partiton = p.getPartitionPath();
                            OdpsInputData odpsInputData = new OdpsInputData(src, new String[]{src_partiton});
                            // Empty partitions are only added to dest, because mergeTable throws
                            // on an input with no rows.
                            if (odpsInputData.getRecordCount() == 0) // empty partition
                            {

                                OdpsTable.addPartition(dest, p);
                            } else {
                                List<String[]> tmpPList = new ArrayList<String[]>();
                                tmpPList.add(new String[]{src_partiton});
                                // A single-table column merge with this partition as both the
                                // input filter and the output partition, so dest gets the same
                                // partition spec.
                                appendColumns(new String[]{src}, null, tmpPList, false, dest, src_partiton);
                            }
                            return null;
                        } catch (Exception ex) {
                            Logger.getLogger(OdpsTableReader.class.getName()).log(Level.SEVERE, null, ex);
                            return ex.getMessage() != null ? ex.getMessage() : ex.toString();
                        }
                    }
                };
                Future<String> future = executor.submit(callable);
                resultList.add(future);
            }
            // shutdown lets the queued tasks finish, and the loop polls every 300 ms until all are
            // done. Futures are then read in submission order, and the first error message is
            // thrown after every partition has been tried.
            executor.shutdown();
            while (!executor.isTerminated()) {
                Thread.sleep(300);
            }
            for (Future<String> future : resultList) {
                if (future.get() != null) {
                    throw new Exception(future.get());
                }
            }
        } else {
            // clone struct
            OdpsInputData odpsInputData = new OdpsInputData(src);
            if (odpsInputData.getRecordCount() == 0) // empty table
            {
                // Builds dest with the source's column names and types, then fills it through SQL,
                // since mergeTable refuses an empty input.
                OdpsTable.create(dest, srcTable.colNames, srcTable.types);
                SQLExecutor.execSQL("insert overwrite table " + dest + " select * from " + src);
            } else {
                // A non-empty unpartitioned table is copied as a one-table column merge with no
                // column selection and no partitions.
                appendColumns(new String[]{src}, null, null, false, dest, null);
            }
        }

        String meta = XLibMeta.getXlibMeta(src);
        // Meta is copied only when it is non-null and non-empty.
        if (meta != null && !meta.isEmpty()) {
            XLibMeta.setXlibMeta(dest, meta);
        }

    }

    /**
     * 从一个表中选择若干列（不选就都选上）转成double表存到另一个表中。
     * 要求待选择的列的列类型bigint或double
     *
     * @param inputTableName 输入表
     * @param selectColNames 待选择的列名，可以为空
     * @param outputTableName 输出表
     * @throws Exception
     */
    public static void castToDoubleColTable(String inputTableName, String[] selectColNames, String outputTableName) throws Exception {

        OdpsTable otable = new OdpsTable(inputTableName);
        // A null or empty selection means every column of the input table, in table order.
        String[] colNames = (null == selectColNames || 0 == selectColNames.length)
                ? otable.colNames : selectColNames;
        Class[] colTypes = new Class[colNames.length];
        for (int i = 0; i < colNames.length; i++) {  //check the types and existence
            // Exact, case-sensitive name lookup; a missing name gives -1, which the check below
            // reports.
            int index = findIndexFromName(otable.getColNames(), colNames[i]);
            if (index < 0 || index > (otable.getColNum() - 1)) {
                throw new Exception("col " + colNames[i] + " does not exist!");
            }
            Class type = otable.getTypes()[index];
            // Only Double and Long source columns are accepted; every output column is Double.
            if (type != Double.class && type != Long.class) {
                throw new Exception("only support double and bigint types!");
            }
            colTypes[i] = Double.class;
        }
        // The output table is created first; the statement below then appends with "insert into".
        OdpsTable.create(outputTableName, colNames, colTypes);

        // For columns a and b of table t into o, the text is "insert into table o select cast(a as
        // double),cast(b as double) from t;". Names are inserted as given, unquoted.
        StringBuilder sbd = new StringBuilder();
        sbd.append("insert into table ").append(outputTableName)
                .append(" select ");
        for (int i = 0; i < colNames.length; i++) {
            sbd.append("cast(").append(colNames[i])
                    .append(" as double)");
            if (i != colNames.length - 1) {
                sbd.append(",");
            }
        }
        sbd.append(" from ").append(inputTableName)
                .append(";");
        SQLExecutor.execSQL(sbd.toString());
    }

    /**
     * Linear scan without an early exit, so with repeated names the last match wins; -1 when there
     * is none. A null name throws NullPointerException.
     */
    private static int findIndexFromName(String[] colNames, String name) {
        int idx = -1;
        for (int i = 0; i < colNames.length; i++) {
            if (name.equals(colNames[i])) {
                idx = i;
            }
        }
        return idx;
    }

    /**
     * 对两张表进行数据对比，检查两个表数据是否一样。
     *
     * @param leftTable 用于对比的左表
     * @param rightTable 用于对比的右表
     * @throws Exception
     */
    public static void tableCmp(String leftTable, String rightTable) throws Exception {
        // Compares all columns of both tables.
        tableCmp(leftTable, null, rightTable, null);
    }

    /**
     * 对两张表进行数据对比，检查两个表数据是否一样。
     *
     * @param leftTable 用于对比的左表
     * @param leftSelectCols 左表待比较的col
     * @param rightTable 用于对比的右表
     * @param rightSelectCols 右表待比较的col
     * @throws Exception
     */
    public static void tableCmp(String leftTable, int[] leftSelectCols, String rightTable, int[] rightSelectCols) throws Exception {
        // Neither side gets a partition filter.
        OdpsInputData left = new OdpsInputData(leftTable, null, leftSelectCols);
        OdpsInputData right = new OdpsInputData(rightTable, null, rightSelectCols);
        // Instances come from the left table alone: cells / 2,000,000 + 1, computed in long before
        // the cast. For example, 10 columns × 500,000 rows = 5,000,000 gives 2 + 1 = 3.
        int instance = (int) ((left.getColSize() * left.getRowSize() / 2000000) + 1);

        // Both descriptors go to the MPI job as one space-separated string, left first, with a
        // trailing space.
        StringBuilder parameters = new StringBuilder();
        parameters.append(left.toJson());
        parameters.append(" ");
        parameters.append(right.toJson());
        parameters.append(" ");

        String[] calcResult = new String[1];
        Instance.TaskStatus result = MPIExecutor.syncExec("tablecmp", parameters.toString(), 100, 1000, instance,
                "package://odps_xlib_mpi_matrix/mpisortrankgroupexe", calcResult);
        if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception("job did not succeed, Status:" + result.getStatus());
        }
        // A successful status alone does not mean equal data; the result text must not contain
        // "compare data fail". Returning without an exception means the tables matched.
        if (calcResult[0].indexOf("compare data fail") != -1) {
            throw new Exception("compare data fail!");
        }
    }

    /**
     * 输出表为左表在现有列的基础上追加右表现有列，要求两张表的记录数一致.
     *
     * @param left 左表，输出表的前列将继承与此表
     * @param leftSelectedCol 左表所选列, 为null则全选
     * @param right 右表，输出表的后列继承与此表
     * @param rightSelectedCol 右表所选列, 为null则全选
     * @param output 输出表
     * @param isRename 同名列是否重命名 true：重命名，false：不重命名
     * @throws Exception
     */
    private static void appendTableByXLibTask(String left, int[] leftSelectedCol, String right, int[] rightSelectedCol,
            String output, boolean isRename) throws Exception {
        // Joins two tables side by side: the left table's selected columns, then the right's, with
        // rows paired by position. Selections are validated, the output schema is built, row
        // counts and formats are checked, and the append_table job is run.
        if (left == null || left.isEmpty()) {
            throw new Exception("invalid parameters: left is required!");
        }
        if (right == null || right.isEmpty()) {
            throw new Exception("invalid parameters: right is required!");
        }
        if (output == null || output.isEmpty()) {
            throw new Exception("invalid parameters: output is required!");
        }
        OdpsTable leftMeta = new OdpsTable(left);
        OdpsTable rightMeta = new OdpsTable(right);
        if (leftSelectedCol != null && leftSelectedCol.length > 0) {
            // Sorting happens in place, so the caller's array is reordered, and output columns
            // follow ascending index order rather than the order given. For example, {3, 1} yields
            // columns 1 then 3. After sorting, the range check needs only the first and last
            // entries, and duplicates sit next to each other.
            Arrays.sort(leftSelectedCol);
            if (leftSelectedCol[0] < 0 || leftSelectedCol[leftSelectedCol.length - 1] >= leftMeta.getColNum()) {
                throw new Exception("leftSelectedCol  is out of Bound [" + leftMeta.getColNum() + ")!");
            }
            for (int i = 0; i < leftSelectedCol.length - 1; i++) {
                if (leftSelectedCol[i] == leftSelectedCol[i + 1]) {
                    throw new Exception("invalid parameters: leftSelectedCol has duplicate!");
                }
            }
        }

        if (rightSelectedCol != null && rightSelectedCol.length > 0) {
            // Same in-place sort, range and duplicate checks as for the left selection.
            Arrays.sort(rightSelectedCol);
            if (rightSelectedCol[0] < 0 || rightSelectedCol[rightSelectedCol.length - 1] >= rightMeta.getColNum()) {
                throw new Exception("rightSelectedCol  is out of Bound [" + rightMeta.getColNum() + ")!");
            }
            for (int i = 0; i < rightSelectedCol.length - 1; i++) {
                if (rightSelectedCol[i] == rightSelectedCol[i + 1]) {
                    throw new Exception("invalid parameters: rightSelectedCol has duplicate!");
                }
            }
        }
        OdpsInputData leftTable = new OdpsInputData(left, null, leftSelectedCol);
        OdpsInputData rightTable = new OdpsInputData(right, null, rightSelectedCol);

        // The output has the left columns first; right column i lands at position leftSize + i.
        int allColSize = (int) (leftTable.getColSize() + rightTable.getColSize());
        Class[] outputColTypes = new Class[allColSize];
        String[] outputColNames = new String[allColSize];
        int leftSize = (int) leftTable.getColSize();                       //初始化output列类型与列名。
        for (int i = 0; i < leftSize; i++) {
            outputColTypes[i] = leftMeta.types[leftTable.getSelectedColsIndex()[i]];
            outputColNames[i] = leftMeta.getColNames()[leftTable.getSelectedColsIndex()[i]];
            // When renaming is on, every column gets a prefix, not only the clashing ones. For
            // example, "id" becomes "left_id" and "right_id".
            if (isRename) {
                outputColNames[i] = "left_" + outputColNames[i];
            }
        }
        for (int i = 0; i < rightTable.getColSize(); i++) {
            outputColTypes[i + leftSize] = rightMeta.types[rightTable.getSelectedColsIndex()[i]];
            outputColNames[i + leftSize] = rightMeta.getColNames()[rightTable.getSelectedColsIndex()[i]];
            if (isRename) {
                outputColNames[i + leftSize] = "right_" + outputColNames[i + leftSize];
            }
        }

        // These checks run after the schema is built but before any job starts. Both inputs must
        // be non-empty TABLE data with equal row counts.
        if (leftTable.getRowSize() == 0 || rightTable.getRowSize() == 0) {
            throw new Exception("left or right is empty !");
        }
        if (leftTable.getFormat() != OdpsDataFormat.TABLE || rightTable.getFormat() != OdpsDataFormat.TABLE) {
            throw new Exception("left or right should be table!");
        }
        if (leftTable.getRowSize() != rightTable.getRowSize()) {
            throw new Exception("left and right rows not in match !");
        }
        OdpsOutputData outputTable = new OdpsOutputData(output, outputColNames, outputColTypes);
        // The estimate input is rows × output columns × 10.0. For example, 1,000,000 rows and 5
        // columns gives 5.0e7.
        int mapInstanceNum = ResourceEstimator.getInstanceNum(leftTable.getRowSize() * outputTable.col * 10.0, false);
        HashMap hm = new HashMap();
        hm.put("para1", leftTable.toJson());  //左表的表示信息
        hm.put("para2", rightTable.toJson());  //右表的表示信息
        hm.put("para3", outputTable.toJson());  //输出表标示

        String[] calcResult = new String[1];
        String jobName = "append_table";
        MRJson jsonMR = MRJsonBuilder.getMatrixToTableJson(jobName, "package://odps_xlib_mr_matrix/append_table", mapInstanceNum, hm);
        // Runs without a listener and blocks until the job ends.
        Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult);
        if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception("Append failed! Reason:" + calcResult[0]);
        }
    }

    /**
     * 输出表为左表在现有列的基础上追加右表现有列，要求两张表的记录数一致.
     *
     * @param left 左表，输出表的前列将继承与此表
     * @param right 右表，输出表的后列继承与此表
     * @param output 输出表
     * @throws Exception
     */
    public static void appendTable(String left, String right, String output) throws Exception {
        // Null selections select every column on both sides.
        int[] leftSelectedCol = null;
        int[] rightSelectedCol = null;
        appendTable(left, leftSelectedCol, right, rightSelectedCol, output);
    }

    /**
     * 输出表为左表在现有列的基础上追加右表现有列，要求两张表的记录数一致.
     *
     * 注意，append表 同名列 需要重命名
     */
    public static void appendTable(String left, int[] leftSelectedCol, String right,
            int[] rightSelectedCol, String output) throws Exception {
        // This public path always renames, so every output column carries a "left_" or "right_"
        // prefix.
        appendTableByXLibTask(left, leftSelectedCol, right, rightSelectedCol, output, true);
    }

    public static void appendTable(String left, String[] leftSelectedColName, String right,
            String[] rightSelectedColName, String output) throws Exception {
        // Both name arrays must be non-null, since their lengths size the index arrays.
        int[] leftSelectedCol = new int[leftSelectedColName.length];
        int[] rightSelectedCol = new int[rightSelectedColName.length];

        OdpsTable l = new OdpsTable(left);
        OdpsTable r = new OdpsTable(right);

        for (int i = 0; i < leftSelectedColName.length; i++) {
            boolean isExists = false;
            for (int j = 0; j < l.getColNames().length; j++) {
                // Case-insensitive match, and the first matching column wins because of the break.
                // A name found nowhere throws with the table name.
                if (leftSelectedColName[i].equalsIgnoreCase(l.getColNames()[j])) {
                    leftSelectedCol[i] = j;
                    isExists = true;
                    break;
                }
            }
            if (!isExists) {
                throw new Exception("Column " + leftSelectedColName[i] + " not exists in table " + left + "!");
            }
        }

        for (int i = 0; i < rightSelectedColName.length; i++) {
            boolean isExists = false;
            for (int j = 0; j < r.getColNames().length; j++) {
                if (rightSelectedColName[i].equalsIgnoreCase(r.getColNames()[j])) {
                    rightSelectedCol[i] = j;
                    isExists = true;
                    break;
                }
            }
            if (!isExists) {
                throw new Exception("Column " + rightSelectedColName[i] + " not exists in table " + right + "!");
            }
        }

        appendTable(left, leftSelectedCol, right, rightSelectedCol, output);
    }

    /**
     * 给选中的原始每行添加序号
     *
     * @param inputTable
     * @param outputTable
     * @param idName
     * @param jel
     * @throws Exception
     */
    public static void appendID(String inputTable, String outputTable, String idName, JobEventListener jel) throws Exception {
        int[] selectedColIndex = null;
        // A null selection lets OdpsInputData decide the columns, with no partitions.
        appendID(inputTable, selectedColIndex, null, outputTable, null, idName, jel);
    }

    /**
     * 给选中的原始每行添加序号
     */
    public static void appendID(String inputTable, int[] selectedColIndex, String outputTable) throws Exception {
        // Default id column name, no partitions and no listener.
        appendID(inputTable, selectedColIndex, null, outputTable, null, null, null);
    }

    /** As the 7-argument form, with no job listener. */
    public static void appendID(String inputTable, String[] selectedColName
            , String[] inputPartitions, String outputTable, String outputPartition
            , String idName) throws Exception {
        appendID(inputTable, selectedColName, inputPartitions, outputTable, outputPartition, idName, null);
    }

    /**
     * 给选中的原始每行添加序号
     */
    public static void appendID(String inputTable, String[] selectedColName
            , String[] inputPartitions, String outputTable, String outputPartition
            , String idName, JobEventListener jel) throws Exception {
        // Names are turned into indexes through TableUtil before the index-based form runs.
        int[] selectedColIndex = TableUtil.getSelectedColsIndex(inputTable, selectedColName);
        appendID(inputTable, selectedColIndex, inputPartitions, outputTable, outputPartition, idName, jel);
    }

    /**
     * 给选中的原始每行添加序号
     *
     * @param inputTable
     * @param selectedColIndex
     * @param inputPartitions
     * @param outputTable
     * @param outputPartition
     * @param idName
     * @param jel
     * @throws Exception
     */
    public static void appendID(String inputTable, int[] selectedColIndex
            , String[] inputPartitions, String outputTable, String outputPartition
            , String idName, JobEventListener jel) throws Exception {
        // Writes the input's selected columns into the output with a new leading Long column,
        // filled by the append_id map job. The input and output table names must be non-empty.
        try {
            if (inputTable == null || inputTable.isEmpty() || outputTable == null || outputTable.isEmpty()) {
                throw new Exception("inputTable or outputTable is empty!");
            }
            OdpsInputData oj = new OdpsInputData(inputTable, inputPartitions, selectedColIndex);
            // The actual column indexes come back from OdpsInputData, so a null selection is
            // already resolved here.
            int[] select = oj.getSelectedColsIndex();

            OdpsTable oi = new OdpsTable(inputTable);
            String[] colnames = new String[select.length + 1];

            Class[] coltypes = new Class[select.length + 1];

            // The id column is always first, named "append_id" unless idName is given; the
            // selected columns follow in the order select lists them. For example, select {2, 0}
            // over (a, b, c) gives (append_id, c, a).
            if (idName == null) {
                colnames[0] = "append_id";
            } else {
                colnames[0] = idName;
            }
            coltypes[0] = Long.class;
            for (int i = 0; i < select.length; i++) {
                colnames[i + 1] = oi.getColNames()[select[i]];
                coltypes[i + 1] = oi.getTypes()[select[i]];
            }

            OdpsOutputData om = new OdpsOutputData(outputTable, (outputPartition == null) ? null : new String[]{outputPartition}, colnames, coltypes);
            // The estimate input is selected columns × rows × 8.0. For example, 4 columns ×
            // 1,000,000 rows gives 3.2e7.
            int mapInstanceNum = ResourceEstimator.getInstanceNum(oj.getColSize() * oj.getRowSize() * 8.0, false);

            HashMap hm = new HashMap();
            hm.put("para1", oj.toJson());
            hm.put("para2", om.toJson());
            // The partition is also passed as its own parameter, beside the output descriptor.
            if (outputPartition != null) {
                hm.put("outputPartition", outputPartition);
            }
            String[] calcResult = new String[1];
            String jobName = "append_id";
            MRJson jsonMR = MRJsonBuilder.getMatrixToTableJson(jobName, "package://odps_xlib_mr_matrix/append_id", mapInstanceNum, hm);

            if (jel != null) {
                // The listener learns the instance count before the job starts.
                jel.setInstanceNum(mapInstanceNum);
            }
            Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jel);
            boolean isSuccess = result.getStatus() == Instance.TaskStatus.Status.SUCCESS;

            if (!isSuccess) {
                // The failure message is the job's result text after a leading space.
                throw new Exception(" " + calcResult[0]);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 将传入的普通表,改造成分区表
     *
     * @param inputTable
     * @param outputTable
     * @param selectColNames
     * @param partitionColNames
     * @throws Exception
     */
    public static void dynamicPartition(String inputTable, String outputTable, String[] selectColNames, String[] partitionColNames) throws Exception {
        // No input partition filter, no renaming and no listener.
        dynamicPartition(inputTable, null, outputTable, selectColNames, partitionColNames, null, null, null);
    }

    /**
     * 将传入的普通表,改造成分区表
     *
     * @param inputTable
     * @param outputTable
     * @param selectColNames
     * @param partitionColNames
     * @throws Exception
     */
    public static void dynamicPartition(String inputTable, String outputTable, String[] selectColNames, String[] partitionColNames, String[] renameSelectColsNames, String[] renamePartitionColNames) throws Exception {
        // No input partition filter and no listener.
        dynamicPartition(inputTable, null, outputTable, selectColNames, partitionColNames, renameSelectColsNames, renamePartitionColNames, null);
    }

    /**
     * 将传入的普通表,改造成分区表
     *
     * @param inputTable
     * @param outputTable
     * @param selectColNames
     * @param partitionColNames
     * @throws Exception
     */
    public static void dynamicPartition(String inputTable, String[] inputPartition, String outputTable, String[] selectColNames, String[] partitionColNames,
            String[] renameSelectColsNames, String[] renamePartitionColNames, JobEventListener jel) throws Exception {

        // Null or empty rename arrays fall back to the original names, so no renaming happens.
        // Given arrays must match their original arrays in length. selectColNames and
        // partitionColNames must be non-null.
        if (renameSelectColsNames == null || renameSelectColsNames.length == 0) {
            renameSelectColsNames = selectColNames;
        }
        if (renamePartitionColNames == null || renamePartitionColNames.length == 0) {
            renamePartitionColNames = partitionColNames;
        }
        if (renameSelectColsNames.length != selectColNames.length) {
            throw new Exception("rename col names not equal with cols");
        }
        if (renamePartitionColNames.length != partitionColNames.length) {
            throw new Exception("rename col names not equal with cols");
        }
        // An existing output table is refused with a RuntimeException, before any table is read or
        // created.
        if (OdpsTable.exists(outputTable)) {
            throw new RuntimeException("Table " + outputTable + " is already exists!");
        }

        OdpsTable otable = new OdpsTable(inputTable);
        Class[] types = new Class[selectColNames.length];
        for (int i = 0; i < selectColNames.length; i++) {
            // Data column types come from the input table, looked up by the original names.
            types[i] = otable.getColClassByName(selectColNames[i]);
        }

        List<Column> partitionColList = new ArrayList<Column>();
        for (int i = 0; i < partitionColNames.length; i++) {
            partitionColList.add(new Column(renamePartitionColNames[i], OdpsType.STRING));  //分区列均为String类型
        }
        OdpsTable.create(outputTable, renameSelectColsNames, types, partitionColList);
        // Builds a dynamic-partition insert whose partition columns come last in the select list,
        // in the same order as the partition clause. For input t, select a, partition p and no
        // renaming, the text is "insert into table o partition(p) select a as a,p as p from t".
        // Both name lists must be non-empty, since index 0 is used unconditionally.
        StringBuilder sb = new StringBuilder();
        sb.append("insert into table ").append(outputTable)
                .append(" partition(");
        sb.append(renamePartitionColNames[0]);
        for (int i = 1; i < renamePartitionColNames.length; i++) {
            sb.append(",").append(renamePartitionColNames[i]);
        }
        sb.append(") select ").append(selectColNames[0]);
        sb.append(" as ").append(renameSelectColsNames[0]);
        for (int i = 1; i < renameSelectColsNames.length; i++) {
            sb.append(",").append(selectColNames[i]).append(" as ").append(renameSelectColsNames[i]);
        }
        sb.append(",").append(partitionColNames[0]).append(" as ").append(renamePartitionColNames[0]);
        for (int i = 1; i < renamePartitionColNames.length; i++) {
            sb.append(",").append(partitionColNames[i]).append(" as ").append(renamePartitionColNames[i]);
        }
        sb.append(" from ").append(inputTable);

        // Each input partition string such as "ds=1/hr=2" is split on "/" and then "=" into
        // ordered name and value pairs. Every segment must contain "=", or tmp1[1] throws.
        if (inputPartition != null && inputPartition.length > 0) {
            List<OdpsTablePartition> partitionInfos = new ArrayList<OdpsTablePartition>();
            for (int i = 0; i < inputPartition.length; i++) {
                String[] tmp = inputPartition[i].split("/");
                LinkedHashMap<String, String> partitionPair = new LinkedHashMap<String, String>();
                for (int j = 0; j < tmp.length; j++) {
                    String[] tmp1 = tmp[j].split("=");
                    partitionPair.put(tmp1[0], tmp1[1]);
                }
                OdpsTablePartition otp = new OdpsTablePartition();
                otp.setPartitionPair(partitionPair);
                partitionInfos.add(otp);

            }
            // Partition conditions are joined with OR, so rows from any listed partition are
            // selected.
            sb.append(" WHERE ").append(partitionInfos.get(0).getPatitionCondition());
            for (int i = 1; i < partitionInfos.size(); i++) {
                sb.append(" OR ").append(partitionInfos.get(i).getPatitionCondition());
            }
        }
        System.out.println(sb.toString());
        // Runs the statement through SQLExecutor with the listener.
        SQLExecutor.execSQL(sb.toString(), null, jel);
    }
}

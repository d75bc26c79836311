/*
 * Builds contingency tables from a table: each cell holds the row count (or value sum) for one
 * pair of a row expression and a column expression, plus row, column and grand totals. The calc
 * overloads turn a lone column name into one expression per category taken from a summary, then
 * hand off to init. init runs a three-stage map/reduce job and decodes its base64, little-endian
 * output into a flat (R+1)*(C+1) array. initWithPivot is a second route for counting one column
 * against another, built from an SQL group-by, a summary, a pivot and an optional sort. Temporary
 * tables made on the way are dropped before each route returns.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.OdpsTablePartition;
import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiPipeNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.dataproc.Pivot;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.statistics.analysis.CorrespondenceAnalysis;
import com.aliyun.odps.xlib.util.DataInputStream_LittleEndian;
import com.aliyun.odps.xlib.util.TableUtil;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;

/**
 * Every result array used here is a flat (R+1)*(C+1) grid with stride C+1: cell (i,j) sits at
 * i*(C+1)+j, row total i at i*(C+1)+C, column total j at R*(C+1)+j and the grand total at the last
 * index. For R=2, C=3: cell (1,2) is index 6, row total 1 is index 7, column total 0 is index 8,
 * grand total index 11.
 */
public class CrossTabulation {
    public String[] rowExpr;
    public String[] colExpr;

    /**
     * Count results: counts[i][j] is indexed by row expression then column expression, and stays
     * null for a table built by calcSum, which is how toString chooses between counts and values.
     */
    public long[][] counts = null;
    long[] countsRow;
    long[] countsCol;
    long countTotal;

    /**
     * Sum results from calcSum with the same layout as the count fields; they stay null on the
     * count paths.
     */
    public double[][] values = null;
    double[] valuesRow;
    double[] valuesCol;
    double valuesTotal;

    /**
     * Counts over the whole table; the null partition list is passed through to the same overloads
     * that take a list.
     */
    public static CrossTabulation calc(String tableName, String[] rowExpr,
            String[] colExpr) throws Exception {
        return calc(tableName, null, rowExpr, colExpr);
    }

    public static CrossTabulation calc(String tableName,
            String[] partitionList, String[] rowExpr, String[] colExpr)
            throws Exception {
        // Passes "1" as the filter, the form groupBy also treats as no filter, and the table's
        // first column as the value column, then no listener.
        return calc(tableName, partitionList, "1",
                new OdpsTable(tableName).colNames[0], rowExpr, colExpr, null);
    }

    /**
     * Same as the previous overload but forwards a listener that receives progress messages.
     */
    public static CrossTabulation calc(String tableName,
            String[] partitionList, String[] rowExprs, String[] colExprs,
            JobEventListener jel) throws Exception {
        return calc(tableName, partitionList, "1",
                new OdpsTable(tableName).colNames[0], rowExprs, colExprs, jel);
    }

    /**
     * When both sides are a single existing column name, the pivot route is tried first; any other
     * shape goes straight to the expression-based job.
     */
    public static CrossTabulation calc(SummaryResultTable srt,
            String tableName, String[] partitionList, String[] rowExprs,
            String[] colExprs, JobEventListener jel) throws Exception {
        XTable xt = new XTable(tableName);
        if (rowExprs.length == 1
                && OrderStat.findIndexFromName(xt, rowExprs[0]) >= 0
                && colExprs.length == 1
                && OrderStat.findIndexFromName(xt, colExprs[0]) >= 0) {
            try {
                return initWithPivot(tableName, partitionList, null, rowExprs[0],
                        StatisticsVariable.countTotal, rowExprs[0], colExprs[0], jel);
            } catch (Exception ex) {
                // Failures of the pivot route are printed and then fall back to calcInterNal,
                // except the two messages thrown by initWithPivot when a side's frequency map is
                // missing, which are rethrown unchanged; the string match must stay in step with
                // those throw sites.
                System.err.println(ex.getMessage());
                if ("row expr larger than 100000".equals(ex.getMessage()) || "col expr larger than 100000".equals(ex.getMessage())) {
                    throw ex;
                }
                return calcInterNal(null, tableName, partitionList, rowExprs, colExprs, jel);
            }
        } else {
            return calcInterNal(null, tableName, partitionList, rowExprs, colExprs, jel);
        }
    }

    /**
     * Expands a lone column name on either side into per-category expressions and display labels
     * from one shared summary, then runs the general calc with them.
     */
    private static CrossTabulation calcInterNal(SummaryResultTable srt, String tableName, String[] partitionList, String[] rowExprs, String[] colExprs, JobEventListener jel) throws Exception {
        XTable xt = new XTable(tableName);
        if (jel != null) {
            jel.setMessage("第一步..............");
        }

        String tmpSrtTableName = null;
        // isCross ends true only if both sides were single column names; either else branch clears
        // it.
        Boolean isCross = true;
        String[] rowExprsShow = rowExprs;
        String[] colExprsShow = colExprs;
        // The summary is computed lazily and at most once, since the column branch reuses srt once
        // the row branch has filled it.
        if (rowExprs.length == 1
                && OrderStat.findIndexFromName(xt, rowExprs[0]) >= 0) {
            if (srt == null) {
                tmpSrtTableName = XLibSession.getTempTableName();
                srt = Summary.calc(tableName, partitionList, null,
                        tmpSrtTableName, null);
            }
            // getExprs with true yields display labels for the result, while the plain call yields
            // the expressions the job evaluates; both come from the same summary, so their lengths
            // match.
            rowExprsShow = CorrespondenceAnalysis.getExprs(srt, rowExprs[0], true);
            rowExprs = CorrespondenceAnalysis.getExprs(srt, rowExprs[0]);
        } else {
            isCross = false;
        }

        if (colExprs.length == 1
                && OrderStat.findIndexFromName(xt, colExprs[0]) >= 0) {
            if (srt == null) {
                tmpSrtTableName = XLibSession.getTempTableName();
                srt = Summary.calc(tableName, partitionList, null,
                        tmpSrtTableName, null);
            }
            colExprsShow = CorrespondenceAnalysis.getExprs(srt, colExprs[0], true);
            colExprs = CorrespondenceAnalysis.getExprs(srt, colExprs[0]);
        } else {
            isCross = false;
        }

        // The summary's temporary table is needed only for building the expressions and is dropped
        // before the job runs.
        if (tmpSrtTableName != null) {
            OdpsTable.dropTempTable(tmpSrtTableName);
        }
        if (jel != null) {
            jel.setMessage("第二步..............");
        }
        return calc(tableName, partitionList, "1",
                new OdpsTable(tableName).colNames[0], rowExprs, rowExprsShow, colExprs,
                colExprsShow, isCross, jel);
    }

    public static CrossTabulation calc(String tableName,
            String[] partitionList, String filter, String valueCol,
            String[] rowExpr, String[] colExpr, JobEventListener jel)
            throws Exception {
        return calc(tableName, partitionList, filter, valueCol, rowExpr,
                colExpr, false, jel);
    }

    public static CrossTabulation calc(String tableName,
            String[] partitionList, String filter, String valueCol,
            String[] rowExpr, String[] colExpr, Boolean isCross,
            JobEventListener jel) throws Exception {
        return calc(tableName, partitionList, filter, valueCol, rowExpr,
                rowExpr, colExpr, colExpr, isCross, jel);
    }

    /**
     * Runs init with countTotal and unpacks its flat array; the computation uses rowExpr and
     * colExpr, while the result keeps the Show arrays as its labels, so each Show array must have
     * the same length as its partner.
     */
    public static CrossTabulation calc(String tableName,
            String[] partitionList, String filter, String valueCol,
            String[] rowExpr, String[] rowExprShow, String[] colExpr,
            String[] colExprShow, Boolean isCross, JobEventListener jel)
            throws Exception {
        CrossTabulation ct = new CrossTabulation();
        ct.rowExpr = rowExprShow;
        ct.colExpr = colExprShow;
        Object[] tmp = init(tableName, partitionList, filter, valueCol,
                StatisticsVariable.countTotal, rowExpr, colExpr, isCross,
                jel);
        // Cells are read with stride colExpr.length+1, skipping the row-total slot at the end of
        // each row of the flat array.
        ct.counts = new long[rowExpr.length][colExpr.length];
        for (int i = 0; i < rowExpr.length; ++i) {
            for (int j = 0; j < colExpr.length; ++j) {
                ct.counts[i][j] = Long.parseLong(String.valueOf(tmp[i
                        * (colExpr.length + 1) + j]));
            }
        }
        // Row totals are the last slot in each row, index i*(C+1)+C.
        ct.countsRow = new long[rowExpr.length];
        for (int i = 0; i < rowExpr.length; ++i) {
            ct.countsRow[i] = Long.parseLong(String.valueOf(tmp[i
                    * (colExpr.length + 1) + colExpr.length]));
        }
        ct.countsCol = new long[colExpr.length];
        for (int j = 0; j < colExpr.length; ++j) {
            // Column totals fill the last row of the flat array, starting at index R*(C+1).
            ct.countsCol[j] = Long.parseLong(String.valueOf(tmp[rowExpr.length
                    * (colExpr.length + 1) + j]));
        }
        // The grand total is the final slot; for R=2 and C=2 that is index 3*3-1 = 8.
        ct.countTotal = Long.parseLong(String.valueOf(tmp[(rowExpr.length + 1)
                * (colExpr.length + 1) - 1]));

        return ct;
    }

    /**
     * Sum counterpart of the count path: single column names are expanded with getExprs as in
     * calcInterNal, but the expressions themselves serve as labels, and the results land in the
     * values fields.
     */
    public static CrossTabulation calcSum(String tableName,
            String[] partitionList, String filter, String valueCol,
            String[] rowExpr, String[] colExpr, JobEventListener jel)
            throws Exception {
        XTable xt = new XTable(tableName);
        SummaryResultTable srt = null;
        String tmpSrtTableName = null;
        if (rowExpr.length == 1
                && OrderStat.findIndexFromName(xt, rowExpr[0]) >= 0) {
            if (srt == null) {
                tmpSrtTableName = XLibSession.getTempTableName();
                srt = Summary.calc(tableName, partitionList, null,
                        tmpSrtTableName, null);
            }
            rowExpr = CorrespondenceAnalysis.getExprs(srt, rowExpr[0]);
        }

        if (colExpr.length == 1
                && OrderStat.findIndexFromName(xt, colExpr[0]) >= 0) {
            if (srt == null) {
                tmpSrtTableName = XLibSession.getTempTableName();
                srt = Summary.calc(tableName, partitionList, null,
                        tmpSrtTableName, null);
            }
            colExpr = CorrespondenceAnalysis.getExprs(srt, colExpr[0]);
        }

        if (tmpSrtTableName != null) {
            OdpsTable.dropTempTable(tmpSrtTableName);
        }
        CrossTabulation ct = new CrossTabulation();
        ct.rowExpr = rowExpr;
        ct.colExpr = colExpr;
        // The value column's sums come back as doubles, so each slot is parsed with
        // Double.parseDouble rather than as a long.
        Object[] tmp = init(tableName, partitionList, filter, valueCol,
                StatisticsVariable.sum, rowExpr, colExpr, false, jel);
        ct.values = new double[rowExpr.length][colExpr.length];
        for (int i = 0; i < rowExpr.length; ++i) {
            for (int j = 0; j < colExpr.length; ++j) {
                ct.values[i][j] = Double.parseDouble(String.valueOf(tmp[i
                        * (colExpr.length + 1) + j]));
            }
        }
        ct.valuesRow = new double[rowExpr.length];
        for (int i = 0; i < rowExpr.length; ++i) {
            ct.valuesRow[i] = Double.parseDouble(String.valueOf(tmp[i
                    * (colExpr.length + 1) + colExpr.length]));
        }
        ct.valuesCol = new double[colExpr.length];
        for (int j = 0; j < colExpr.length; ++j) {
            ct.valuesCol[j] = Double.parseDouble(String.valueOf(tmp[rowExpr.length
                    * (colExpr.length + 1) + j]));
        }
        ct.valuesTotal = Double.parseDouble(String.valueOf(tmp[(rowExpr.length + 1)
                * (colExpr.length + 1) - 1]));

        return ct;
    }

    /**
     * Lays the row expressions out across the header and prints one line per column expression, so
     * entry (line j, position i) shows counts[i][j]; a totals line closes the table.
     */
    @Override
    public String toString() {
        String printstr = "";
        printstr = "|    classfication    |    ";
        for (String expr : rowExpr) {
            printstr = printstr + expr + "   |     ";
        }
        printstr = printstr + "  Total  " + "   |     ";
        printstr = printstr + "\n";

        for (int j = 0; j < colExpr.length; ++j) {
            printstr = printstr + " |    " + colExpr[j] + "    |    ";
            for (int i = 0; i < rowExpr.length; ++i) {
                // A non-null counts array marks a count table; otherwise the sum fields are
                // printed.
                if (counts != null) {
                    printstr = printstr + counts[i][j] + "    |    ";
                } else {
                    printstr = printstr + values[i][j] + "    |    ";
                }
            }
            if (counts != null) {
                printstr = printstr + countsCol[j] + "    |    ";
            } else {
                printstr = printstr + valuesCol[j] + "    |    ";
            }
            printstr = printstr + "\n";
        }
        printstr = printstr + " |      Total      |    ";
        for (int i = 0; i < rowExpr.length; ++i) {
            if (counts != null) {
                printstr = printstr + countsRow[i] + "    |    ";
            } else {
                printstr = printstr + valuesRow[i] + "    |    ";
            }
        }
        if (counts != null) {
            printstr = printstr + countTotal + "    |    ";
        } else {
            printstr = printstr + valuesTotal + "    |    ";
        }
        printstr = printstr + "\n";
        return printstr;
    }

    public String __repr__() {
        return this.toString();
    }

    /**
     * Turns the count fields into an all-string table with columns col0..col(C+1); only the count
     * fields are read.
     */
    public MTable getMTable() throws Exception {
        String[] colNameMT = new String[colExpr.length + 2];
        for (int i = 0; i < colNameMT.length; ++i) {
            colNameMT[i] = "col" + i;
        }
        Class[] colTypes = new Class[colExpr.length + 2];
        for (int i = 0; i < colTypes.length; ++i) {
            colTypes[i] = String.class;
        }
        // Two extra rows and columns hold the header labels and the totals: row 0 and column 0
        // carry labels, the last row and column carry totals, and the bottom-right cell holds the
        // grand total.
        Object[][] data = new Object[rowExpr.length + 2][colExpr.length + 2];
        data[0][0] = "classfication";
        for (int i = 0; i < colExpr.length; ++i) {
            data[0][i + 1] = colExpr[i];
        }
        data[0][colExpr.length + 1] = "Total";
        for (int j = 0; j < rowExpr.length; ++j) {
            data[j + 1][0] = rowExpr[j];
        }
        data[rowExpr.length + 1][0] = "Total";
        for (int j = 0; j < colExpr.length; ++j) {
            for (int i = 0; i < rowExpr.length; ++i) {
                data[i + 1][j + 1] = String.valueOf(counts[i][j]);
            }
        }
        for (int i = 0; i < countsCol.length; ++i) {
            data[rowExpr.length + 1][i + 1] = String.valueOf(countsCol[i]);
        }
        for (int i = 0; i < countsRow.length; ++i) {
            data[i + 1][colExpr.length + 1] = String.valueOf(countsRow[i]);
        }
        data[rowExpr.length + 1][colExpr.length + 1] = String.valueOf(countTotal);
        return new MTable(colNameMT, colTypes, data);
    }

    /**
     * Builds and runs the map/reduce job and returns (R+1)*(C+1) results in the flat layout: Longs
     * for count-type functions and Doubles otherwise.
     */
    private static Object[] init(String tableName, String[] partitionList,
            String filter, String valueCol, StatisticsVariable function,
            String[] rowClassExpr, String[] colClassExpr, boolean isCross,
            JobEventListener jel) throws Exception {
        isCross = false;
        int usageCPU = 100;
        int usageMemory = 4000;
        OdpsInputData otj = new OdpsInputData(tableName, partitionList);
        long row = otj.getRowSize();
        long col = otj.getColSize();

        // Estimates the data size as rows times columns times eight bytes, which drives the map
        // instance estimate.
        long dataSize = col * row * 8;
        // Scales instances by one per ten expressions: 8 row plus 15 column expressions gives
        // 23/10 = 2, and fewer than ten gives 0, raised to 1.
        int rate = (colClassExpr.length + rowClassExpr.length) / 10;
        if (rate == 0) {
            rate = 1;
        }
        int instanceCount = ResourceEstimator.getInstanceNum(dataSize, false) * rate;
        if (instanceCount > 20000) instanceCount = 20000;
        else if (instanceCount <= 0) instanceCount = 1;

        int reduceInstanceCount = (int) Math.sqrt(instanceCount);
        if (reduceInstanceCount <= 0) {
            reduceInstanceCount = 1;
        }
        reduceInstanceCount = 1;
        // The output goes to a fresh temporary table, in a partition keyed by the source table
        // name, a millisecond timestamp and a random UUID joined with that timestamp.
        String statResultTable = XLibSession.getTempTableName();
        SimpleDateFormat dateFormat4TempTableName = new SimpleDateFormat(
                "yyyyMMddHHmmssSSS");
        String time = dateFormat4TempTableName.format(new Date());
        String uuid = UUID.randomUUID().toString().replaceAll("-", "_");
        uuid += "_";
        uuid += time;
        LinkedHashMap<String, String> partitionPair = new LinkedHashMap<String, String>();
        partitionPair.put("tablename", tableName);
        partitionPair.put("time", time);
        partitionPair.put("part", uuid);
        partitionPair.put("class", String.valueOf(0));
        OdpsTablePartition otp = new OdpsTablePartition();
        otp.setPartitionPair(partitionPair);
        String outPartition = otp.getPartitionPath();
        // The output table has 1024 string columns v0..v1023, the columns into which the result
        // chunks are written and later read back.
        String[] srtCols = new String[1024];
        Class[] srtTypes = new Class[1024];
        for (int i = 0; i < 1024; ++i) {
            srtCols[i] = "v" + String.valueOf(i);
            srtTypes[i] = String.class;
        }
        OdpsOutputData otj_out = new OdpsOutputData(statResultTable, new String[]{outPartition}, srtCols, srtTypes);
        XTable xt = new XTable(tableName);
        FuxiJobNode mj = new FuxiJobNode();
        mj.Name = "cross_stat";

        // The reducer count is the integer square root of the map instance count, so 400 map
        // instances give 20 reducers, with a floor of 1.
        reduceInstanceCount = (int) Math.sqrt(instanceCount);
        if (reduceInstanceCount <= 0) {
            reduceInstanceCount = 1;
        }

        // Map task parameters carry the input table as JSON, the filter and every row and column
        // expression rewritten through Summary.updateExpr for the table, plus IsCross as "1" or
        // "0".
        FuxiTaskNode mapTask = new FuxiTaskNode();
        mapTask.Parameters.put("InstanceCount", instanceCount);
        mapTask.Parameters.put("InputTableJsonStr", otj.toJson());
        mapTask.Parameters.put("Filter", Summary.updateExpr(xt, filter));
        if (isCross) {
            mapTask.Parameters.put("IsCross", "1");
        } else {
            mapTask.Parameters.put("IsCross", "0");
        }

        String[] rowClassStrs = new String[rowClassExpr.length];
        for (int i = 0; i < rowClassExpr.length; i++) {
            rowClassStrs[i] = Summary.updateExpr(xt, rowClassExpr[i]);
        }
        String[] colClassStrs = new String[colClassExpr.length];
        for (int i = 0; i < colClassExpr.length; i++) {
            colClassStrs[i] = Summary.updateExpr(xt, colClassExpr[i]);
        }
        // The expression lists travel as JSON string arrays; their order fixes the order of the
        // slots in the result.
        mapTask.Parameters.put("RowClassString", new Gson().toJson(rowClassStrs));
        mapTask.Parameters.put("colClassString", new Gson().toJson(colClassStrs));

        String idxStat = "";
        // IdxStat is the position of valueCol in the table, telling the tasks which column to
        // aggregate.
        idxStat += String.valueOf(new XTable(tableName).findIndexFromName(valueCol));
        mapTask.Parameters.put("IdxStat", idxStat);
        mapTask.InstanceCount = instanceCount;
        mapTask.ExecutableUri = "package://odps_xlib_mrd_b/cross_stat";
        mapTask.Resource.CPU = usageCPU;
        mapTask.Resource.Memory = usageMemory;
        mapTask.RetryTimes = 1;
        mapTask.TaskWorkerClassName = "CrossMapTask";

        // The middle stage runs reduceInstanceCount instances over all (R+1)*(C+1) slots, told
        // which function to apply and where to write.
        FuxiTaskNode reduceTask = new FuxiTaskNode();
        reduceTask.Parameters.put("InstanceCount", reduceInstanceCount);
        // NumCondition matches the length of the array that init decodes, one slot per cell and
        // per total.
        reduceTask.Parameters.put("NumCondition", (rowClassExpr.length + 1) * (colClassExpr.length + 1));
        reduceTask.Parameters.put("OutTableJsonStr", otj_out.toJson());
        reduceTask.Parameters.put("OutTablePartition", outPartition);
        reduceTask.Parameters.put("Function", function.name());
        reduceTask.Parameters.put("/SetLimit/core", "unlimited");

        reduceTask.InstanceCount = reduceInstanceCount;
        reduceTask.ExecutableUri = "package://odps_xlib_mrd_b/cross_stat";
        reduceTask.Resource.CPU = usageCPU;
        reduceTask.Resource.Memory = usageMemory;
        reduceTask.RetryTimes = 1;
        reduceTask.TaskWorkerClassName = "CrossReduce2Task";

        // The final stage runs as a single instance with the same slot count and output target, so
        // the last step of merging happens in one place.
        FuxiTaskNode reduce2Task = new FuxiTaskNode();
        reduce2Task.Parameters.put("InstanceCount", 1);
        reduce2Task.Parameters.put("NumCondition", (rowClassExpr.length + 1) * (colClassExpr.length + 1));
        reduce2Task.Parameters.put("OutTableJsonStr", otj_out.toJson());
        reduce2Task.Parameters.put("OutTablePartition", outPartition);
        reduce2Task.Parameters.put("Function", function.name());
        reduce2Task.Parameters.put("/SetLimit/core", "unlimited");

        reduce2Task.InstanceCount = 1;
        reduce2Task.ExecutableUri = "package://odps_xlib_mrd_b/cross_stat";
        reduce2Task.Resource.CPU = usageCPU;
        reduce2Task.Resource.Memory = usageMemory;
        reduce2Task.RetryTimes = 1;
        reduce2Task.TaskWorkerClassName = "CrossReduce3Task";

        mj.Description.Tasks.put("MapTask", mapTask);
        mj.Description.Tasks.put("ReduceTask", reduceTask);
        mj.Description.Tasks.put("Reduce2Task", reduce2Task);

        // Two pipes chain the stages in a fixed order: map to the middle reducer, then the middle
        // reducer to the single final reducer.
        mj.Description.Pipes = new FuxiPipeNode[2];
        mj.Description.Pipes[0] = new FuxiPipeNode();
        mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
        mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
        mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

        mj.Description.Pipes[1] = new FuxiPipeNode();
        mj.Description.Pipes[1].Source.AccessPoint = "ReduceTask:toReduce2Task";
        mj.Description.Pipes[1].Destination.AccessPoint = "Reduce2Task:fromReduceTask";
        mj.Description.Pipes[1].Mode = "MODE_MAP_REDUCE";


        String json = XLibConstant.GSON.toJson(mj);

        // calcResult receives the job's message text, used to build the error on failure.
        String[] calcResult = new String[1];
        try {
            Instance.TaskStatus result = XLibExecutor.syncExec(
                    new MRJson(json), calcResult, jel);
            // An "Invalid xml" failure is reported as too many expressions, since the job
            // description grows with the expression count; other failures carry the status and
            // message.
            if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
                if (calcResult[0].contains("ODPS-0420031: Invalid xml")) {
                    throw new Exception("expressions too much!");
                }
                throw new Exception(result.getStatus() + calcResult[0]);
            }

        } catch (Exception ex) {
            // The catch also sees the exceptions thrown in the try; "expressions too much!" lacks
            // the marker, so it is rethrown unchanged rather than wrapped.
            if (ex.getMessage().contains("ODPS-0420031: Invalid xml")) {
                throw new Exception("expressions too much!");
            }
            throw ex;
        }
        // One slot per cell and per total, filled below in flat layout order.
        Object[] resultstat = new Object[(rowClassExpr.length + 1) * (colClassExpr.length + 1)];
        OdpsTable base64Table = new OdpsTable(statResultTable);
        int base64Count = (int) base64Table.getRecordCount();
        // The result is stored as base64 chunks, the i-th record holding its chunk in column "v<i>"
        StringBuilder sr = new StringBuilder();
        for (int i = 0; i < base64Count; i++) {
            System.out.println("v" + String.valueOf(i));
            OdpsTableInputStream xti = new OdpsTableInputStream(
                    base64Table, otp.getPartitionPath(),
                    i + 1, new String[]{"v" + String.valueOf(i)});
            ArrayList r = xti.getRecordTemplate();
            // Discards the first i records so that the next read yields record i, whose column
            // v<i> holds chunk i; null chunks are skipped.
            for (int j = 0; j < i; j++) {
                xti.read(r);
            }
            xti.read(r);
            if (r.get(0) != null) {
                sr.append(String.valueOf(r.get(0)));
            }
            xti.close();
        }
        // The joined chunks decode to a binary stream read in little-endian order, the byte order
        // the job writes.
        InputStream is = new ByteArrayInputStream(Base64.decodeBase64(sr.toString()));
        BufferedInputStream bis = new BufferedInputStream(is);
        DataInputStream_LittleEndian cis = new DataInputStream_LittleEndian(bis);

        int conditionCount = (rowClassExpr.length + 1) * (colClassExpr.length + 1);
        int len = conditionCount / reduceInstanceCount;
        int mod = conditionCount % reduceInstanceCount;
        int instanceId = 0;

        // Count-type functions come back as 8-byte longs and every other function as doubles, so
        // the stream must hold exactly conditionCount values of the matching type.
        for (int i = 0; i < resultstat.length; i++) {
            if (function == StatisticsVariable.count
                    || function == StatisticsVariable.countMissValue
                    || function == StatisticsVariable.countNanValue
                    || function == StatisticsVariable.countNegativInfinity
                    || function == StatisticsVariable.countPositiveInfinity
                    || function == StatisticsVariable.countTotal) {
                resultstat[i] = cis.readLong();
            } else {
                resultstat[i] = cis.readDouble();
            }
        }
        cis.close();
        bis.close();
        is.close();
        // The result table is dropped once it has been decoded, since every value now lives in
        // resultstat.
        OdpsTable.dropTempTable(statResultTable);
        return resultstat;
    }

    /**
     * Writes one record per (row, col) pair to outputTable, holding either count(*) or
     * sum(valueCol) as column val, via one insert-overwrite SQL statement.
     */
    private static void groupBy(String tableName, String[] partitionList,
                                String filter, String valueCol, StatisticsVariable function, String row,
                                String col, String outputTable, JobEventListener jel) throws Exception {
        // A null or empty filter becomes "1", which the WHERE logic below reads as no filter at
        // all.
        if ((filter == null) || (filter.isEmpty())) {
            filter = "1";
        }
        String[] groupByColName = {row, col, "val"};

        OdpsTable otable = new OdpsTable(tableName);
        Class valType;
        // Count functions give a long val column and others a double column; the key columns copy
        // the source columns' types.
        if ((function == StatisticsVariable.count) || (function == StatisticsVariable.countTotal)) {
            valType = long.class;
        } else {
            valType = double.class;
        }
        Class[] groupByColType = {otable.getColClassByName(row), otable.getColClassByName(col), valType};
        OdpsTable.create(outputTable, groupByColName, groupByColType);
        StringBuilder sb = new StringBuilder();
        sb.append("insert overwrite table ");
        sb.append(outputTable);
        sb.append(" select ");
        sb.append(row);
        sb.append(" ,");
        sb.append(col);
        sb.append(" ,");
        if ((function == StatisticsVariable.count) || (function == StatisticsVariable.countTotal)) {
            sb.append("count");
        } else if (function == StatisticsVariable.sum) {
            sb.append("sum");
        }
        sb.append("(");
        if ((function == StatisticsVariable.count) || (function == StatisticsVariable.countTotal)) {
            sb.append("*");
        } else {
            sb.append(valueCol);
        }
        sb.append(")");
        sb.append(" as val from ");
        sb.append(tableName);
        // A WHERE clause is emitted only if there is a real filter or a non-empty partition list;
        // the filter is ANDed with the bracketed partition condition, e.g. "where a>0 and
        // (pt='x')".
        if (!filter.equals("1") || ((partitionList != null) && (partitionList.length != 0))) {
            sb.append(" where ");
            if (!filter.equals("1")) {
                sb.append(filter);
                sb.append(" and ");
            }
            if ((partitionList != null) && (partitionList.length != 0)) {
                sb.append("(");
                sb.append(TableUtil.convertPartitionListToCondition(partitionList));
                sb.append(")");
            }
        }
        sb.append(" group by ");
        sb.append(row);
        sb.append(",");
        sb.append(col);
        sb.append(";");
        SQLExecutor.execSQL(sb.toString(), jel);
    }

    /**
     * Unpacks a flat count array into a new result using the same index arithmetic as calc.
     */
    private static CrossTabulation convertCross(String[] rowExprs, String[] colExprs, Object[] result) {
        CrossTabulation ct = new CrossTabulation();
        ct.rowExpr = rowExprs;
        ct.colExpr = colExprs;

        ct.counts = new long[ct.rowExpr.length][ct.colExpr.length];
        for (int i = 0; i < ct.rowExpr.length; ++i) {
            for (int j = 0; j < ct.colExpr.length; ++j) {
                ct.counts[i][j] = Long.parseLong(String.valueOf(result[i * (ct.colExpr.length + 1) + j]));
            }
        }

        ct.countsRow = new long[ct.rowExpr.length];
        for (int i = 0; i < ct.rowExpr.length; ++i) {
            ct.countsRow[i] = Long.parseLong(String.valueOf(result[i * (ct.colExpr.length + 1) + ct.colExpr.length]));
        }

        ct.countsCol = new long[ct.colExpr.length];
        for (int j = 0; j < ct.colExpr.length; ++j) {
            ct.countsCol[j] = Long.parseLong(String.valueOf(result[ct.rowExpr.length * (ct.colExpr.length + 1) + j]));
        }

        ct.countTotal = Long.parseLong(String.valueOf(result[(ct.rowExpr.length + 1) * (ct.colExpr.length + 1) - 1]));

        return ct;
    }

    /**
     * Counts one column against another without the map/reduce job: group by the pair, summarise
     * the grouped table to find the distinct keys, pivot column values into columns, then read the
     * pivot back and add up the totals.
     */
    public static CrossTabulation initWithPivot(String tableName, String[] partitionList,
                                                String filter, String valueCol, StatisticsVariable function, String row,
                                                String col, JobEventListener jel) throws Exception {
        String groupByTable = XLibSession.getTempTableName();
        if (jel != null) {
            jel.setMessage("第一步.............");
        }
        groupBy(tableName, partitionList, filter, valueCol, function, row, col,
                groupByTable, jel);
        String srtTable = XLibSession.getTempTableName();
        if (jel != null) {
            jel.setMessage("第二步.............");
        }
        SummaryResultTable srt = Summary.calc(groupByTable, null,
                new String[]{row, col}, srtTable, jel);
        // The summary's frequency maps give the distinct keys on each side, and their sizes fix R
        // and C for the flat result array.
        TreeMap<Object, Long> rowFreq = srt.col(row).getFrequencyMap();
        TreeMap<Object, Long> colFreq = srt.col(col).getFrequencyMap();
        long rowMissingValue = srt.col(row).countMissValue;
        long colMissingValue = srt.col(col).countMissValue;
        // A column with no frequency map means too many distinct values; these two messages are
        // what calc with a summary rethrows rather than falling back.
        if (!srt.col(row).hasFreq()) {
            throw new Exception("row expr larger than 100000");
        }
        if (!srt.col(col).hasFreq()) {
            throw new Exception("col expr larger than 100000");
        }
        // A row limit of 10000 distinct keys caps the size of the result array built in memory.
        if (rowFreq.size() > 10000) {
            throw new Exception("row larger than 10000, can not read!");
        }
        if (colMissingValue > 0) {
            throw new Exception("col has missing value!");
        }
        String pivotTable = XLibSession.getTempTableName();
        // One pivot column per distinct column key, named pivot_col_100, pivot_col_101 and so on,
        // in the order getKeys returns.
        String[] pivotValues = CorrespondenceAnalysis.getKeys(srt, col);
        String[] pivotColNames = new String[pivotValues.length];
        for (int i = 0; i < pivotValues.length; ++i) {
            pivotColNames[i] = "pivot_col_" + (100 + i);
        }
        if (jel != null) {
            jel.setMessage("第三步.............");
        }
        Pivot.calc(groupByTable, new String[]{row}, col, "val", pivotTable,
                pivotValues, pivotColNames, null, jel);
        Class type = srt.col(row).dataType;
        String pivotSortTable = pivotTable;
        if (jel != null) {
            jel.setMessage("第四步.............");
        }
        // Numeric and date row keys are sorted ascending on column 0, so the rows are read in
        // sorted key order.
        if ((type == Long.class) || (type == Double.class)
                || (type == Date.class)) {
            pivotSortTable = XLibSession.getTempTableName();
            OdpsTableSort.sort(pivotTable, null, null, new int[0],
                    new int[]{0}, new String[]{"+"}, null, 100,
                    pivotSortTable, null, null, jel);
        }
        // Rows with a null key go to the last row of the result, which holds the column totals
        Object[] result = new Object[(rowFreq.size() + 1)
                * (colFreq.size() + 1)];
        OdpsTableInputStream xti = new OdpsTableInputStream(new OdpsTable(pivotSortTable));
        ArrayList r = xti.getRecordTemplate();
        // Zeroes the last row of the array before reading, so that it holds zeros when no null-key
        // record shows up.
        for (int j = 0; j < r.size(); ++j) {
            result[rowFreq.size() * (colFreq.size() + 1) + j - 1] = 0L;
        }

        int i = 0;
        while (xti.read(r)) {
            // Column 0 of each record is the row key and columns 1..C are counts, hence the j-1
            // offset; missing pivot cells become 0L.
            if (r.get(0) != null) {
                for (int j = 1; j < r.size(); ++j) {
                    Object tmp = r.get(j);
                    if (tmp == null) {
                        tmp = 0L;
                    }
                    result[i * (colFreq.size() + 1) + j - 1] = tmp;
                }
                ++i;
            } else {
                // The record with a null row key is written into the column-totals row, so its
                // counts get added into the column totals below.
                for (int j = 1; j < r.size(); ++j) {
                    Object tmp = r.get(j);
                    if (tmp == null) {
                        tmp = 0L;
                    }
                    result[rowFreq.size() * (colFreq.size() + 1) + j - 1] = tmp;
                }
            }
        }

        // Row totals sum only the non-null-key cells of each row; the (Long) casts assume count
        // values, as produced by the count functions.
        for (int irow = 0; irow < rowFreq.size(); ++irow) {
            long rowCount = 0L;
            for (int jcol = 0; jcol < colFreq.size(); ++jcol) {
                rowCount += (Long) result[irow * (colFreq.size() + 1) + jcol];
            }
            result[irow * (colFreq.size() + 1) + colFreq.size()] = rowCount;
        }
        long countTotal = 0L;
        // Column totals add the non-null rows to the null-key counts already stored there, and the
        // grand total sums them: with cells [[3,1],[0,2]] and null row [1,0], the totals are 4 and
        // 3, and the grand total is 7.
        for (int jcol = 0; jcol < colFreq.size(); ++jcol) {
            long colCount = 0L;
            for (int irow = 0; irow < rowFreq.size(); ++irow) {
                colCount += (Long) result[irow * (colFreq.size() + 1) + jcol];
            }
            result[rowFreq.size() * (colFreq.size() + 1) + jcol] = colCount
                    + (Long) result[rowFreq.size() * (colFreq.size() + 1) + jcol];
            countTotal += (Long) result[rowFreq.size() * (colFreq.size() + 1)
                    + jcol];
        }
        // The grand total sits at the final slot, index (R+1)*(C+1)-1.
        result[rowFreq.size() * (colFreq.size() + 1) + colFreq.size()] = countTotal;
        CrossTabulation ct = convertCross(
                CorrespondenceAnalysis.getExprs(srt, row, true, false),
                CorrespondenceAnalysis.getExprs(srt, col, true, false),
                result);
        // All temporary tables are dropped; when no sort ran, pivotSortTable is the same table as
        // pivotTable.
        OdpsTable.drop(srtTable);
        OdpsTable.drop(groupByTable);
        OdpsTable.drop(pivotTable);
        OdpsTable.drop(pivotSortTable);
        return ct;
    }
}

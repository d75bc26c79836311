/*
 * Computes per-column summary statistics for a table: counts, sums, extremes, top-k values,
 * frequencies, histograms and a covariance matrix. Rows can be split into classes by expressions
 * and filtered by a condition. In-memory MTable data is summarized locally in two passes. For
 * remote ODPS tables, a map/reduce job description is built, serialized with GSON and run
 * synchronously through XLibExecutor, and per-class SummaryResultTable objects are then read back
 * from partitions of a result table. Results come back as a GISS keyed by classification
 * expression or partition group. Whole-table summaries with default settings are stored under an
 * MD5 key, so an identical later request reads the stored partition instead of running a job.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.expression.LogicFuncLiteral;
import com.aliyun.odps.xlib.common.expression.LogicFuncUtil;
import com.aliyun.odps.xlib.common.io.MTableInputStream;
import com.aliyun.odps.xlib.common.io.MTableOutputStream;
import com.aliyun.odps.xlib.common.listener.EmptyJobEventListener;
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
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.session.OdpsSession;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.OdpsUtil;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.aliyun.odps.xlib.util.XMessageDigest;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Holds only static constants and static methods, so each call keeps its working state in locals
 * and in the result tables it creates.
 */
public class Summary {

    /**
     * Once the result table has at least this many partitions, a pruning pass may drop the oldest
     * ones.
     */
    private static final int SummaryTablePartitonCount = 500;

    /**
     * Number of oldest partitions, ordered by PartitionComparatorByTime, that one pruning pass
     * drops; with 500 partitions present, 401 remain.
     */
    private static final int SummaryTableDeletePartitionCount = 99;

    /**
     * Default large_k, handed to TopKInterator and to the job as "KMax"; a request uses the shared
     * whole-table cache only when large_k equals this value.
     */
    private static final int KMAX = 100;

    /**
     * Default small_k, sent to the job as "KMin"; like KMAX, it must match for the whole-table
     * cache to be used.
     */
    private static final int KMIN = 100;

    /**
     * Default frequency cap, sent to the job as "MaxFreqSize"; it must also match for the
     * whole-table cache to be used.
     */
    private static final int MaxFreqSize = 10000;
    /**
     * Part of the MD5 cache key, so changing it makes every previously stored whole-table summary
     * miss the cache.
     */
    private static final String Version = "0.2";

    /**
     * Upper bound on map instances for one job, applied after the per-class scaling.
     */
    private static final int MAXINSTANCE = 20000;

    /**
     * Above this many stat columns, the job writes three partitions per class (srt_cov, his and
     * freq) instead of one.
     */
    static final int OnePartionColNum = 300;


    /**
     * With an access id, the table name is fixed per account, so stored whole-table summaries can
     * be found again by later calls; without one, a session temp table name is used.
     */
    private static String getSummaryTable() {
        String accessId = OdpsUtil.parseAccessId(OdpsSession.getOdps());
        if (null == accessId) {
            return XLibSession.getTempTableName();
        } else {
            return "statistics_xlib_sys_" + accessId;
        }
    }


    /**
     * Runs one SummaryJobThread per partition group in parallel and collects each group's result
     * under "Partition_Group_i", in group order. Only the last thread receives the caller's
     * listener; the others get an EmptyJobEventListener, so progress events describe that one
     * group. At most 12 groups are accepted; 13 or more throw before any thread starts.
     */
    public static GISS calcByPartition(XTable xt,
                                       String exprCondition,
                                       ArrayList<ArrayList<OdpsTablePartition>> partitionInfosList,
                                       String[] exprStat,
                                       JobEventListener jel) throws InterruptedException, Exception {
        if (partitionInfosList.size() > 12) {
            throw new Exception("partitionGroup must less then 12 groups!");
        }
        // 设置没有的话就默认全部
        if (exprStat != null) {
            // Names are checked before the default is applied, so an unknown column fails fast; a
            // null exprStat instead means every column of the table.
            for (String exprStat1 : exprStat) {
                if (xt.findIndexFromName(exprStat1) < 0) {
                    throw new Exception("exprStat not exist in table");
                }
            }
        }
        if (exprStat == null) {
            exprStat = xt.getColNames();
        }
        SummaryJobThread[] summaryJobThread = new SummaryJobThread[partitionInfosList.size()];
        for (int i = 0; i < summaryJobThread.length; i++) {
            if (i == summaryJobThread.length - 1) {
                summaryJobThread[i] = new SummaryJobThread(xt, partitionInfosList.get(i),
                        exprCondition, exprStat, i, jel);
            } else {
                summaryJobThread[i] = new SummaryJobThread(xt, partitionInfosList.get(i),
                        exprCondition, exprStat, i, new EmptyJobEventListener());
            }
            summaryJobThread[i].start();
        }
        // Every thread is joined before any result is read, so getResult is only called on
        // finished threads.
        for (int i = 0; i < partitionInfosList.size(); i++) {
            summaryJobThread[i].join();
        }

        GISS giss = new GISS(exprStat);
        for (int i = 0; i < summaryJobThread.length; i++) {
            // getSRT takes each group's single result table, and the key keeps the group index;
            // for example, the third list entry becomes "Partition_Group_2".
            giss.srts.put("Partition_Group_" + String.valueOf(i), summaryJobThread[i].getResult().getSRT());
        }
        return giss;
    }


    /**
     * Same parallel scheme, but each group is a String[] of partition specs, and the table is
     * opened by name once and shared by all threads. Null or empty input is rejected, as are more
     * than 12 groups.
     */
    public static GISS calcByPartition(String tableName,
                                       String exprCondition,
                                       String[][] partitionInfos,
                                       String[] exprStat,
                                       JobEventListener jel) throws InterruptedException, Exception {
        if (partitionInfos == null || partitionInfos.length == 0) {
            throw new Exception("partitionGroup must not be null!");
        }
        if (partitionInfos.length > 12) {
            throw new Exception("partitionGroup must less then 12 groups!");
        }
        XTable xt = new XTable(tableName);
        // 设置没有的话就默认全部
        if (exprStat != null) {
            for (String exprStat1 : exprStat) {
                if (xt.findIndexFromName(exprStat1) < 0) {
                    throw new Exception("exprStat not exist in table");
                }
            }
        }
        if (exprStat == null) {
            exprStat = xt.getColNames();
        }
        SummaryJobThread[] summaryJobThread = new SummaryJobThread[partitionInfos.length];
        for (int i = 0; i < summaryJobThread.length; i++) {
            if (i == summaryJobThread.length - 1) {
                summaryJobThread[i] = new SummaryJobThread(xt, partitionInfos[i], exprCondition,
                        exprStat, i, jel);
            } else {
                summaryJobThread[i] = new SummaryJobThread(xt, partitionInfos[i], exprCondition,
                        exprStat, i, new EmptyJobEventListener());
            }

            summaryJobThread[i].start();
        }
        for (int i = 0; i < summaryJobThread.length; i++) {
            summaryJobThread[i].join();
        }

        GISS giss = new GISS(exprStat);
        for (int i = 0; i < summaryJobThread.length; i++) {
            giss.srts.put("Partition_Group_" + String.valueOf(i), summaryJobThread[i].getResult().getSRT());
        }
        return giss;
    }

    public static SummaryResultTable calc(XTable xt) throws Exception {
        return calc(xt, null);
    }

    public static SummaryResultTable calc(XTable xt, JobEventListener jel) throws Exception {
        // The class list {"1"} and the condition "1" form the default single-class, unfiltered
        // request, and getSRT returns that class's table.
        return calcByClasses(xt, null, null, new String[]{"1"}, "1", jel).getSRT();
    }

    public static GISS calcByClasses(XTable xt,
                                     String[] exprStat,
                                     String[] exprClassification,
                                     String exprCondition) throws Exception {
        return calcByClasses(xt, null, exprStat, exprClassification, exprCondition, null);
    }

    public static GISS calcByClasses(XTable xt,
                                     String[] selectedPartitions,
                                     String[] exprStat,
                                     String[] exprClassification,
                                     String exprCondition,
                                     JobEventListener jel) throws Exception {
        return calcByClasses(xt, selectedPartitions, exprStat, exprClassification, exprCondition, KMIN, KMAX, MaxFreqSize, jel);
    }

    /**
     * Null partitions, null columns and no result table name lead to all columns being summarized.
     * With the other defaults, a table with fewer than 1024 columns then uses the shared
     * whole-table cache.
     */
    public static SummaryResultTable calc(String tableName) throws Exception {
        String[] partitionInfos = null;
        return calc(tableName, partitionInfos, null, null, null);
    }

    public static SummaryResultTable
        calc(String tableName, PrintStream ps) throws Exception {
        // Goes through subSummary, so an XTable backed by an MTable is summarized locally; ps
        // receives the output of table creation and job execution.
        return subSummary(new XTable(tableName), null, null, new String[]{"1"}, "1", KMIN, KMAX, Summary.MaxFreqSize, ps, null).getSRT();
    }

    public static SummaryResultTable calc(String tableName, JobEventListener jel) throws Exception {
        // Same route as the PrintStream overload, but System.out receives the output and the
        // listener receives progress.
        return subSummary(new XTable(tableName), null, null, new String[]{"1"}, "1", KMIN, KMAX, Summary.MaxFreqSize, System.out, jel)
               .getSRT();
    }

    public static SummaryResultTable calc(String tableName, String[] partitions, String[] selectedColNames) throws Exception {
        // Delegates with no result table name and no listener; with null partitions and null
        // columns, this reaches the whole-table cache path.
        return calc(tableName, partitions, selectedColNames, null, null);
    }


    public static SummaryResultTable calc(String tableName,
                                          String[] partitions,
                                          String[] selectedColNames,
                                          PrintStream ps) throws Exception {
        // srtTableName stays null, so whether the cache is used depends on the partitions being
        // null and the column list covering every column.
        return subSummary(new XTable(tableName),
                          partitions,
                          selectedColNames,
                          new String[]{"1"},
                          "1",
                          KMIN,
                          KMAX,
                          Summary.MaxFreqSize,
                          ps,
                          null).getSRT();
    }

    public static SummaryResultTable calc(String tableName,
                                          String[] partitions,
                                          String[] selectedColNames,
                                          String srtTableName,
                                          JobEventListener jel) throws Exception {
        // A given srtTableName overrides both the shared cache table and the temp table as the
        // place results are written.
        return calcByClasses(tableName, partitions, selectedColNames, new String[]{"1"}, "1", srtTableName, jel).getSRT();
    }

    public static GISS calcByClasses(String tableName,
                                     String[] partitionInfos,
                                     String[] exprStat,
                                     String[] exprClassification,
                                     String exprCondition,
                                     JobEventListener jel) throws Exception {
        // Supplies the default top-k sizes and frequency cap, then runs through subSummary with
        // System.out.
        return calcByClasses(tableName, partitionInfos, exprStat, exprClassification, exprCondition, KMIN, KMAX, MaxFreqSize, jel);
    }

    /**
     * @param tableName 表名
     * @param partitionInfos 分区信息
     * @param exprStat 表达式, 用于获取统计的列。
     * @param exprClassification 表达式，List，对数据进行筛选。
     * @param exprCondition 表达式，数据筛选条件。
     * @param isNeedFreq 是否需要频率的统计
     * @param isNeedHis 是否需要直方图的统计
     * @param jel 返回任务状态
     * @return GISSDataObaject 返回的数据类型，包括了该对象所对应的数据类型信息。
     * @throws Exception
     */
    public static GISS calcByClasses(String tableName,
                                     String[] partitionInfos,
                                     String[] exprStat,
                                     String[] exprClassification,
                                     String exprCondition,
                                     boolean isNeedFreq,
                                     boolean isNeedHis,
                                     JobEventListener jel) throws Exception {
        // Passes a null result table name, so internal_Classification chooses between the shared
        // cache table and a session temp table.
        return calcByClasses(tableName, partitionInfos, exprStat, exprClassification,
                exprCondition, null, isNeedFreq, isNeedHis, jel);
    }


    public static GISS calcByClasses(String tableName,
                                     String[] partitionInfos,
                                     String[] exprStat,
                                     String[] exprClassification,
                                     String exprCondition,
                                     String srtTempTable,
                                     JobEventListener jel) throws Exception {
        // An empty method keeps the job name as plain "summary"; no output stream is passed here.
        return internal_Classification(new XTable(tableName), partitionInfos, exprStat, exprClassification,
                exprCondition, false, null, srtTempTable, "", KMIN, KMAX, MaxFreqSize, null, jel);
    }

    public static GISS calcByClasses(String tableName,
                                     String[] partitionInfos,
                                     String[] exprStat,
                                     String[] exprClassification,
                                     String exprCondition,
                                     String srtTempTable,
                                     String method,
                                     JobEventListener jel) throws Exception {
        // A non-empty method is appended to the job name; for example, "_x" gives "summary_x".
        return internal_Classification(new XTable(tableName), partitionInfos, exprStat, exprClassification,
                exprCondition, false, null, srtTempTable, method, KMIN, KMAX, MaxFreqSize, null, jel);
    }

    public static GISS calcByClasses(String tableName,
                                     String[] partitionInfos,
                                     String[] exprStat,
                                     String[] exprClassification,
                                     String exprCondition,
                                     String srtTempTable,
                                     boolean isNeedFreq,
                                     boolean isNeedHis,
                                     JobEventListener jel) throws Exception {
        // The two flags change the memory estimate and the job parameters; either flag being false
        // rules out the whole-table cache.
        return internal_Classification(new XTable(tableName), partitionInfos, exprStat, exprClassification,
                exprCondition, false, null, srtTempTable, "", KMIN, KMAX, MaxFreqSize, isNeedFreq, isNeedHis, null, jel);
    }

    public static GISS calcByClasses(String tableName,
                                     String[] partitionInfos,
                                     String[] exprStat,
                                     String[] exprClassification,
                                     String exprCondition,
                                     String srtTempTable,
                                     String method,
                                     boolean isNeedFreq,
                                     boolean isNeedHis,
                                     JobEventListener jel) throws Exception {
        // Combines a custom job-name suffix with the frequency and histogram flags.
        return internal_Classification(new XTable(tableName), partitionInfos, exprStat, exprClassification,
                exprCondition, false, null, srtTempTable, method, KMIN, KMAX, MaxFreqSize, isNeedFreq, isNeedHis, null, jel);
    }

    private static GISS calcByClasses(XTable xt,
                                      String[] selectedPartitions,
                                      String[] exprStat,
                                      String[] exprClassification,
                                      String exprCondition,
                                      int small_k,
                                      int large_k,
                                      int freqSize,
                                      JobEventListener jel) throws Exception {
        // These private overloads let callers pick small_k, large_k and the frequency cap; any
        // value other than the defaults rules out the whole-table cache.
        return subSummary(xt, selectedPartitions, exprStat, exprClassification, exprCondition, small_k, large_k, freqSize, System.out, jel);
    }

    private static GISS calcByClasses(String tableName,
                                      String[] partitionList,
                                      String[] exprStat,
                                      String[] exprClassification,
                                      String exprCondition,
                                      int small_k,
                                      int large_k,
                                      int freqSize,
                                      JobEventListener jel) throws Exception {
        return subSummary(new XTable(tableName), partitionList, exprStat, exprClassification, exprCondition, small_k, large_k, freqSize, System.out,
                          jel);
    }

    /**
     * Summarizes an in-memory MTable without a job. The first pass filters rows with DataFilter
     * and assigns each row to the classes DataClassification returns. It then feeds top-k, measure
     * and frequency iterators per class and column and adds up raw cross products. The iterators
     * are finalized into the SummaryResultTables, and the cross products are turned into
     * covariance. A second pass counts values into histogram intervals derived from each column's
     * min and max. bSaved also copies the stat columns of matching rows into one MTable per class.
     */
    private static GISS internal_mtable(MTable mt,
                                        String[] exprStat,
                                        String[] exprClassification,
                                        boolean bSaved,
                                        String exprCondition,
                                        int small_k,
                                        int large_k,
                                        int freqSize) throws Exception {
        // All three switches are fixed on here, so every matched row passes through all three
        // iterators and the covariance sums.
        boolean bCov = true;
        boolean bCalcMeas = true;
        boolean bCalcFreq = true;
        // An empty class list is rejected because every result is indexed by class; callers pass
        // {"1"} for a single class.
        if (exprClassification.length == 0) {
            throw new Exception("exprClassification cannot empty!");
        }
        // A null or empty list means all columns of the MTable.
        if (exprStat == null || exprStat.length == 0) {
            exprStat = mt.getColNames();
        }
        // One result table per class, indexed like exprClassification.
        SummaryResultTable[] srts = new SummaryResultTable[exprClassification.length];
        for (int i = 0; i < srts.length; i++) {
            srts[i] = new SummaryResultTable(exprStat);
        }
        int dataColumnNum = mt.getColumnCount();
        if (dataColumnNum == 0) {
            throw new Exception("No data type column exits!");
        }
        if (exprStat.length == 0) {
            throw new Exception("exprStat cannot be empty!");
        }
        MTableInputStream xis = new MTableInputStream(mt);
        MTableOutputStream[] xos = new MTableOutputStream[exprClassification.length];
        MTable[] out_mts = new MTable[exprClassification.length];

        if (bSaved) {
            for (int i = 0; i < exprClassification.length; i++) {
                out_mts[i] = new MTable();
            }
            xos = new MTableOutputStream[exprClassification.length];
            for (int i = 0; i < exprClassification.length; i++) {
                xos[i] = new MTableOutputStream(out_mts[i]);
            }
        }

        Class[] typeCols = mt.getColTypes();
        int[] idxStat = new int[exprStat.length];
        ArrayList<Integer> idxStatString = new ArrayList<Integer>();

        Class[] colTypes = mt.getColTypes();

        // idxStat maps a stat position to its column index, while idxStatString keeps the stat
        // positions of String columns, because the covariance matrix is indexed by stat position.
        // Example: stat columns a, name, b at columns 0, 2, 3 with name a String give idxStat
        // {0,2,3} and idxStatString {1}.
        for (int i = 0; i < exprStat.length; i++) {
            idxStat[i] = OrderStat.findIndexFromName(mt, exprStat[i]);
            if (colTypes[idxStat[i]] == String.class) {
                idxStatString.add(i);
            }
        }
        int[] idxStatArrayStr = new int[idxStatString.size()];
        for (int i = 0; i < idxStatArrayStr.length; i++) {
            idxStatArrayStr[i] = idxStatString.get(i);
        }
        int nclass = exprClassification.length;
        int nStat = idxStat.length;
        // covs[class][j][jj] holds running sums of x_j times x_jj over the matched rows of one
        // class; only the upper triangle, jj >= j, is filled during the pass.
        double[][][] covs = new double[nclass][nStat][nStat];

        if (bCov) {
            for (int i = 0; i < nclass; i++) {
                for (int j = 0; j < nStat; j++) {
                    for (int k = 0; k < nStat; k++) {
                        covs[i][j][k] = 0.0;
                    }
                }
            }
        }

        // One iterator of each kind per class and stat column, each typed by the column's type
        // code; the top-k iterator also gets small_k and large_k.
        MeasureIterator[][] mis = new MeasureIterator[nclass][nStat];
        FrequencyIterator[][] fis = new FrequencyIterator[nclass][nStat];
        TopKInterator[][] tis = new TopKInterator[nclass][nStat];

        for (int i = 0; i < nclass; i++) {
            for (int j = 0; j < nStat; j++) {
                int index = idxStat[j];
                mis[i][j] = new MeasureIterator(TransFormDataType(typeCols[index]));
                fis[i][j] = new FrequencyIterator(TransFormDataType(typeCols[index]));

                tis[i][j] = new TopKInterator(TransFormDataType(typeCols[index]), small_k, large_k);


            }
        }

        // Both are built against the MTable's column names. Each readWithFuncParam call refills
        // logicfp and vals, so their contents are only valid for the current row.
        DataClassification dclass = new DataClassification(exprClassification, mt.getColNames());
        DataFilter df = new DataFilter(exprCondition, mt.getColNames());
        LogicFuncLiteral[] logicfp = new LogicFuncLiteral[dataColumnNum];
        ArrayList vals = new ArrayList();

        while (xis.readWithFuncParam(vals, logicfp)) {
            // ds is indexed by column position, and null or non-numeric values become 0.0, so they
            // add nothing to the cross-product sums.
            double[] ds = new double[vals.size()];
            for (int t = 0; t < vals.size(); t++) {
                if (logicfp[t] == null) {
                    ds[t] = 0.0;
                } else {
                    if (logicfp[t].isNumeric()) {
                        ds[t] = logicfp[t].doubleValue();
                    } else {
                        ds[t] = 0.0;
                    }
                }
            }
            // The stat-column copy is taken before filtering but written only for the classes the
            // row belongs to.
            ArrayList statVect = new ArrayList();
            if (bSaved) {
                for (int s = 0; s < nStat; s++) {
                    statVect.add(vals.get(idxStat[s]));
                }
            }
            if (df.SatisfyCondition(logicfp)) {
                // Classify can return several class indices, so one row can count towards several
                // classes, or towards none.
                int[] idxcls = dclass.Classify(logicfp);
                for (int k : idxcls) {
                    if (bSaved) {
                        xos[k].write(statVect);
                    }
                    if (bCov) {
                        for (int j = 0; j < nStat; j++) {
                            // Only jj >= j is summed; the lower triangle is mirrored when
                            // finalizing, since the matrix is symmetric.
                            for (int jj = j; jj < nStat; jj++) {
                                covs[k][j][jj] += ds[idxStat[j]] * ds[idxStat[jj]];
                            }
                        }
                    }

                    for (int j = 0; j < nStat; j++) {
                        if (bCalcMeas && bCalcFreq) {
                            tis[k][j].Visit(vals.get(idxStat[j]));
                            mis[k][j].Visit(vals.get(idxStat[j]));
                            fis[k][j].Visit(vals.get(idxStat[j]));
                        } else if (bCalcMeas) {
                            tis[k][j].Visit(vals.get(idxStat[j]));
                            mis[k][j].Visit(vals.get(idxStat[j]));
                        } else if (bCalcFreq) {
                            fis[k][j].Visit(vals.get(idxStat[j]));
                        }
                    }
                }
            }

        }


        // The measure iterators must be finalized first, because the covariance step reads count
        // and sum from src.
        if (bCalcMeas) {
            for (int i = 0; i < nclass; i++) {
                for (int j = 0; j < nStat; j++) {
                    mis[i][j].FinalResult(srts[i].src[j]);
                    tis[i][j].FinalResult(srts[i].src[j]);
                }

                // 3. calc cov matrix by covs and srts;
                if (bCov) {
                    srts[i].cov = new double[nStat][nStat];
                    for (int j = 0; j < nStat; j++) {
                        for (int jj = j; jj < nStat; jj++) {
                            double d = covs[i][j][jj];
                            long cnt = srts[i].src[j].count;
                            // Sample covariance, (S_xy − S_x·S_y/n)/(n − 1), with n taken from
                            // column j's count. Example: the values 1, 2, 3 against themselves
                            // give S_xy = 14, S_x = S_y = 6 and n = 3, so (14 − 36/3)/2 = 1.
                            d -= srts[i].src[j].sum * srts[i].src[jj].sum / cnt;
                            d /= cnt - 1;
                            covs[i][j][jj] = d;
                            // Mirroring fills the lower triangle of both covs and the result
                            // matrix, keeping each symmetric.
                            covs[i][jj][j] = d;
                            srts[i].cov[j][jj] = d;
                            srts[i].cov[jj][j] = d;
                        }
                    }


                    // String columns contributed only zeros, so their rows and columns are set to
                    // NaN instead of reporting a covariance for them.
                    covAddNaN(srts[i].cov, idxStatArrayStr);
                }
            }
        }

        if (bCalcFreq) {
            for (int i = 0; i < nclass; i++) {
                for (int j = 0; j < nStat; j++) {
                    fis[i][j].FinalResult(srts[i].src[j]);
                }
            }
        }


        // The stream is closed before the second pass reopens the MTable from its start.
        xis.close();

        if (bSaved) {
            for (int i = 0; i < xos.length; i++) {
                xos[i].close();
            }
        }


        // Each histogram spans the column's min and max, with Interval.findInterval asked for N
        // intervals; empty columns and String columns get no interval and therefore no histogram.
        Interval[][] intervals = new Interval[nclass][nStat];
        int N = 10000;
        for (int i = 0; i < nclass; i++) {
            for (int j = 0; j < nStat; j++) {
                Interval r;
                if (srts[i].src[j].count == 0 || srts[i].src[j].dataType == String.class) {
                    r = null;
                } else {
                    r = Interval.findInterval(srts[i].src[j].minDouble, srts[i].src[j].maxDouble, N);
                }
                intervals[i][j] = r;
            }
        }

        // 2. statistics per interval
        long values[][][] = new long[nclass][nStat][];
        // One counter per interval; columns without an interval keep a null counter array.
        for (int i = 0; i < nclass; i++) {
            for (int j = 0; j < nStat; j++) {
                if (intervals[i][j] != null) {
                    values[i][j] = new long[intervals[i][j].NumIntervals()];
                    for (int k = 0; k < values[i][j].length; k++) {
                        values[i][j][k] = 0;
                    }
                }
            }
        }

        // The second pass reapplies the same filter and classification, so the histogram counts
        // cover exactly the rows that fed the first-pass statistics.
        xis = new MTableInputStream(mt);
        while (xis.readWithFuncParam(vals, logicfp)) {
            if (df.SatisfyCondition(logicfp)) {
                int[] idxcls = dclass.Classify(logicfp);
                for (int k : idxcls) {
                    for (int j = 0; j < nStat; j++) {
                        if (intervals[k][j] != null) {
                            int index = idxStat[j];
                            // Null values are not placed in any bin.
                            if (vals.get(idxStat[j]) != null) {
                                double data;
                                // The boxed value is unwrapped according to the column's type
                                // code, and any code without a branch throws.
                                if ('D' == TransFormDataType(typeCols[index])) {
                                    data = (Double) (vals.get(idxStat[j]));
                                } else if ('F' == TransFormDataType(typeCols[index])) {
                                    data = (Float) (vals.get(idxStat[j]));
                                } else if ('L' == TransFormDataType(typeCols[index])) {
                                    data = (Long) (vals.get(idxStat[j]));
                                } else if ('I' == TransFormDataType(typeCols[index])) {
                                    data = (Integer) (vals.get(idxStat[j]));
                                } else if ('S' == TransFormDataType(typeCols[index])) {
                                    data = (Short) (vals.get(idxStat[j]));
                                } else if ('B' == TransFormDataType(typeCols[index])) {
                                    data = (Byte) (vals.get(idxStat[j]));
                                } else {
                                    throw new Exception("Error in data type");
                                }
                                // Position gives the bin index of the value inside the interval,
                                // and that bin's counter is incremented.
                                int t = intervals[k][j].Position(data);
                                values[k][j][t] += 1;
                            }
                        }
                    }
                }
            }
        }

        // 3. set interval into srts

        HistoData[][] hds = new HistoData[nclass][nStat];
        for (int i = 0; i < nclass; i++) {
            for (int j = 0; j < nStat; j++) {
                if (intervals[i][j] != null) {
                    // The counts are copied into an IntervalCalculator built from the interval's
                    // start and step. It backs both the itvcalc field and the HistoData stored on
                    // the column result.
                    long[] datas = new long[values[i][j].length];
                    for (int k = 0; k < datas.length; k++) {
                        datas[k] = values[i][j][k];
                    }
                    IntervalCalculator inter = new IntervalCalculator(intervals[i][j].start, intervals[i][j].step, datas);
                    srts[i].src[j].itvcalc = inter;

                    srts[i].src[j].histoData = new HistoData(inter, exprStat[j]);
                    hds[i][j] = new HistoData(inter, exprStat[j]);
                } else {
                    hds[i][j] = null;
                }
            }
        }
        // LinkedHashMap keeps the results in the order of exprClassification.
        LinkedHashMap<String, SummaryResultTable> srtsMap = new LinkedHashMap<String, SummaryResultTable>();
        TreeMap<String, HistoData[]> histoMap = new TreeMap<String, HistoData[]>();
        for (int i = 0; i < srts.length; i++) {
            srtsMap.put(exprClassification[i], srts[i]);
            histoMap.put(exprClassification[i], hds[i]);
        }

        if (bSaved) {
            LinkedHashMap<String, XTable> xtsMap = new LinkedHashMap<String, XTable>();
            for (int i = 0; i < srts.length; i++) {
                xtsMap.put(exprClassification[i], new XTable(mt));
            }
            return new GISS(exprStat, srtsMap, xtsMap);
        } else {
            return new GISS(exprStat, srtsMap);
        }
    }

    public static GISS select(XTable xt,
                              String[] exprStat,
                              String[] exprClassification,
                              String exprCondition,
                              String[] outTables) throws Exception {
        // Selecting always saves rows, so each class's matching rows go to the output table at the
        // same index in outTables.
        return select(xt, exprStat, exprClassification, exprCondition, outTables, null);
    }

    public static GISS select(XTable xt,
                              String[] exprStat,
                              String[] exprClassification,
                              String exprCondition,
                              String[] outTables,
                              JobEventListener jel) throws Exception {
        // No partitions means the whole input table is read.
        return subSelect(xt, null, exprStat, exprClassification, exprCondition, true, true, true, outTables, jel);
    }

    public static GISS select(XTable xt,
                              String[] partitionInfos,
                              String[] exprStat,
                              String[] exprClassification,
                              String exprCondition,
                              String[] outTables,
                              JobEventListener jel) throws Exception {
        return subSelect(xt, partitionInfos, exprStat, exprClassification, exprCondition, true, true, true, outTables, jel);
    }

    public static GISS select(String tableName,
                              String[] partitionInfos,
                              String[] exprStat,
                              String[] exprClassification,
                              String exprCondition,
                              String[] outTables,
                              JobEventListener jel) throws Exception {
        return subSelect(new XTable(tableName), partitionInfos, exprStat, exprClassification, exprCondition, true, true, true, outTables, jel);
    }


    /**
     * Remote tables go on to subRemoteSelect; any other XTable throws an exception with no
     * message.
     */
    private static GISS subSelect(XTable xt,
                                  String[] partitionInfos,
                                  String[] exprStat,
                                  String[] exprClassification,
                                  String exprCondition,
                                  boolean bCov,
                                  boolean bCalcMeas,
                                  boolean bCalcFreq,
                                  String[] out, JobEventListener jel) throws Exception {
        if (xt.isRemote()) {
            return subRemoteSelect(xt, partitionInfos, exprStat, exprClassification, exprCondition, out, jel);
        } else {
            throw new Exception();//Not Implemented yet.
        }
    }

    /**
     * Checks that there are classes, stat columns and table columns, then runs the full job with
     * bSaved true. Saving rules out the whole-table cache, so selection always launches a job or
     * takes the empty-table shortcut.
     */
    private static GISS subRemoteSelect(XTable xt,
                                        String[] partitionInfos,
                                        String[] exprStat,
                                        String[] exprClassification,
                                        String exprCondition,
                                        String[] outTables,
                                        JobEventListener jel) throws Exception {

        if (exprClassification.length == 0) {
            throw new Exception("exprClassification cannot empty!");
        }

        int dataColumnNum = xt.getColNum();
        if (dataColumnNum == 0) {
            throw new Exception("No data type column exits!");
        }
        if (exprStat.length == 0) {
            throw new Exception("exprStat cannot be empty!");
        }

        // outTables are matched to classes by index, and System.out receives the job output.
        return internal_Classification(xt, partitionInfos, exprStat, exprClassification, exprCondition, true, outTables, null, "", KMIN, KMAX, MaxFreqSize, System.out, jel);
    }

    /**
     * Maps a boxed column class to the one-letter code used by the iterators and the histogram
     * pass: Long gives L, Double D, Short S, String C and Date T. Any other class, for example
     * Integer or Boolean, throws.
     */
    static char TransFormDataType(Class className) throws Exception {
        if (className == Long.class) {
            return 'L';
        } else if (className == Double.class) {
            return 'D';
        } else if (className == Short.class) {
            return 'S';
        } else if (className == String.class) {
            return 'C';
        } else if (className == java.util.Date.class) {
            return 'T';
        } else {
            throw new Exception("Not valid datatype to transform!");
        }

    }

    /**
     * Sets every row and column listed in idx to NaN. Example: with n = 3 and idx = {1},
     * cov[1][0..2] and cov[0..2][1] become NaN, and the other four entries are kept.
     */
    private static void covAddNaN(double[][] cov, int[] idx) {
        int n = cov.length;
        for (int i : idx) {
            for (int j = 0; j < n; j++) {
                cov[i][j] = Double.NaN;
                cov[j][i] = Double.NaN;
            }
        }
    }

    /**
     * Serializes an expression against the table's column names into the string form that the job
     * parameters carry.
     */
    public static String updateExpr(XTable xt, String exprInput) throws Exception {
        return LogicFuncUtil.serializedCreate(exprInput, xt.getColNames());
    }

    private static GISS internal_Classification(XTable xt,
                                                String[] partitionInfos,
                                                String[] exprStat,
                                                String[] exprClassification,
                                                String exprCondition,
                                                boolean bSaved,
                                                String[] outTableNames,
                                                String srtTableName,
                                                String method,
                                                int small_k,
                                                int large_k,
                                                int maxFreqSize,
                                                PrintStream ps,
                                                JobEventListener jel) throws Exception {
        // Turns on both the frequency and the histogram statistics by default.
        return internal_Classification(xt, partitionInfos, exprStat, exprClassification, exprCondition,
                bSaved, outTableNames, srtTableName, method, small_k, large_k, maxFreqSize, true, true, ps, jel);
    }

    /**
     * 整表Summary使用固定的1024列；否则根据exprStat的列数确定表列数，至少为1024列
     * @param exprStat
     * @param isWholeTable
     * @return
     * @throws Exception
     */
    private static int getMaxColNum(String[] exprStat, Boolean isWholeTable) throws Exception {
        // Example: 1500 stat columns in a request that is not a whole-table summary give 1500
        // result columns, while 200 give 1024.
        if (isWholeTable) {
            return 1024;
        } else {
            // 表的输出数大于1024，则需要扩列
            return Math.max(exprStat.length, 1024);
        }
    }


    /**
     * Entry point for remote tables. It validates the request, decides whether it is a default
     * whole-table summary and creates the result table. It then returns empty results, reuses a
     * stored summary or launches a job through the job-building overload. The time stamp and the
     * part value chosen here name the partitions the job writes and the reader later reads.
     */
    private static GISS internal_Classification(XTable xt,
                                                String[] partitionInfos,
                                                String[] exprStat,
                                                String[] exprClassification,
                                                String exprCondition,
                                                boolean bSaved,
                                                String[] outTableNames,
                                                String srtTableName,
                                                String method,
                                                int small_k,
                                                int large_k,
                                                int maxFreqSize,
                                                boolean isNeedFreq,
                                                boolean isNeedHis,
                                                PrintStream ps,
                                                JobEventListener jel) throws Exception {
        if (xt.isRemote()) {
            // 设置没有的话就默认全部
            if (exprStat == null) {
                // With no column list, every column is summarized; each named column must exist,
                // or the call fails before anything is created.
                exprStat = xt.getColNames();
            }
            for (String exprStat1 : exprStat) {
                if (xt.findIndexFromName(exprStat1) < 0) {
                    throw new Exception("exprStat not exist in table");
                }
            }

            // The same estimate is checked again when the job is built; checking here rejects an
            // oversized request before the result table is created. Example: with both statistics
            // on, 11 classes over 1000 columns give 1024·1000·11/1024 = 11000, which is above
            // 10240.
            int usageMemory = ComputeSrtMemory(exprClassification.length, exprStat.length, isNeedFreq, isNeedHis);
            if (usageMemory > 10240) {
                throw new Exception("exprssion * col too much!");
            }
            if (exprClassification != null) {
                // Results are keyed by expression, so expressions that are equal after trimming
                // are rejected, for example "a>1" and " a>1".
                Set<String> exprSet = new HashSet<String>();
                for (int i = 0; i < exprClassification.length; i++) {
                    exprSet.add(exprClassification[i].trim());
                }
                if (exprSet.size() != exprClassification.length) {
                    throw new Exception("expr must distinct!");
                }
            }
            Boolean isWholeTableSummary = false;
            // A request counts as a whole-table summary only when all of these hold: nothing is
            // saved, no partitions are chosen, every column is a stat column, class and condition
            // are the default "1", the k and frequency settings are defaults, both statistics are
            // on, and there are fewer than 1024 columns. Only such requests use the shared table
            // and an MD5 key.
            if (!bSaved && partitionInfos == null &&
                    exprStat.length == xt.getColNum() && exprClassification.length == 1 && exprClassification[0].equals("1") &&
                    exprCondition.equals("1") && small_k == KMIN && large_k == KMAX &&
                    maxFreqSize == MaxFreqSize && isNeedHis == true && isNeedFreq == true &&
                    exprStat.length < 1024) {
                isWholeTableSummary = true;
            }
            int maxColNum = getMaxColNum(exprStat, isWholeTableSummary);
            // srt的结果采用的是表格存储的方式
            // 生成partition的路径信息
            String tableName = null;
            // An explicit result table always wins. Otherwise, whole-table summaries use the
            // shared per-account table and everything else uses a temp table.
            if (srtTableName != null) {
                tableName = srtTableName;
            } else {
                // 如果sum计算没有使用高级参数，那么就去寻找DEFT
                if (isWholeTableSummary) {
                    tableName = getSummaryTable();
                } else {
                    tableName = XLibSession.getTempTableName();
                }
            }
            // 时间的格式
            SimpleDateFormat dateFormat4TempTableName = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            // Millisecond time stamp, used as the "time" partition value and inside the random
            // part name.
            String time = dateFormat4TempTableName.format(new Date());

            // Result partitions are keyed by source table name, time, part and class, in that
            // order.
            List<Column> otpk = new ArrayList<Column>();
            Column key1 = new Column("tablename", OdpsType.STRING, "table name");
            otpk.add(key1);
            Column key2 = new Column("time", OdpsType.STRING, "compute time");
            otpk.add(key2);
            Column key3 = new Column("part", OdpsType.STRING, "md5");
            otpk.add(key3);
            Column key4 = new Column("class", OdpsType.STRING, "class");
            otpk.add(key4);

            // Result columns are v0 up to v(maxColNum − 1), all of type String; the job-building
            // step uses the same layout.
            String[] srtCols = new String[maxColNum];
            Class[] srtTypes = new Class[maxColNum];
            for (int i = 0; i < maxColNum; i++) {
                srtCols[i] = "v" + String.valueOf(i);
                srtTypes[i] = String.class;
            }
            // The result table is created before any of its partitions is listed, read or written.
            OdpsTable.create(tableName, srtCols, srtTypes, otpk, ps);
            OdpsTable table = new OdpsTable(tableName);
            // Describes the input table and partitions; its row count decides whether a job is
            // needed at all.
            OdpsInputData odpsTableJson = new OdpsInputData(xt.getOdpsTable().getTableName(), partitionInfos);
            // 如果行列规模为0 说明表格是空表,此时根据exprStat的情况来设置
            if (odpsTableJson.getRowSize() == 0) {
                // An empty input launches no job. Each class gets an empty SummaryResultTable
                // typed from the source columns, and when saving, each output table is set up
                // through OdpsOutputData and mapped by index to its class.
                LinkedHashMap<String, SummaryResultTable> srtMap = new LinkedHashMap<String, SummaryResultTable>();
                LinkedHashMap<String, XTable> resultXT = new LinkedHashMap<String, XTable>();
                String[] colNames = exprStat;
                Class[] colTypes = xt.getOdpsTable().getTypes();
                Class[] out_colTypes = new Class[colNames.length];
                for (int j = 0; j < out_colTypes.length; j++) {
                    out_colTypes[j] = colTypes[xt.findIndexFromName(exprStat[j])];
                }

                for (int i = 0; i < exprClassification.length; i++) {
                    srtMap.put(exprClassification[i], new SummaryResultTable(exprStat, out_colTypes));
                }
                if (bSaved) {
                    // 创建指定的输出表
                    for (int i = 0; i < outTableNames.length; i++) {
                        OdpsOutputData out = new OdpsOutputData(outTableNames[i], colNames, out_colTypes);
                        resultXT.put(exprClassification[i], new XTable(outTableNames[i]));
                    }
                }
                return new GISS(exprStat, srtMap, resultXT);
            }

            String uuid = "";
            // 只有单个table的Summary才会去带保存结果
            boolean isSumamryExsit = false;
            OdpsTablePartition odpsPartition = new OdpsTablePartition();
            if (isWholeTableSummary) {
                // Pruning runs on roughly one call in ten and only when at least 500 partitions
                // exist. The 99 oldest are dropped and also removed from the list scanned below,
                // so a dropped partition cannot be matched.
                List<OdpsTablePartition> listPartitionsInfo = table.listPartitionsInfo();
                // 清空过旧的partition
                if (Math.random() <= 0.1 && listPartitionsInfo.size() >= SummaryTablePartitonCount) {
                    Collections.sort(listPartitionsInfo, new PartitionComparatorByTime());
                    for (int i = 0; i < SummaryTableDeletePartitionCount; i++) {
                        table.dropPartition(listPartitionsInfo.get(i));
                    }
                    listPartitionsInfo = listPartitionsInfo.subList(SummaryTableDeletePartitionCount, listPartitionsInfo.size());
                }
                // The key covers table metadata, input partitions, columns, classes, condition and
                // Version, so a change in any of these gives a new key.
                String md5 = md54Summary(odpsTableJson, exprStat, exprClassification, exprCondition);
                for (OdpsTablePartition prt : listPartitionsInfo) {
                    // A hit needs both the source table name and the MD5 to match; the stored time
                    // is then reused so the reader addresses the same partitions.
                    if (xt.getOdpsTable().getTableName().equals(prt.getPartitionValue("tablename")) && md5.equals(prt.getPartitionValue("part"))) {
                        odpsPartition = prt;
                        isSumamryExsit = true;
                        break;
                    }
                }
                // In the cache path, the part value is the MD5 itself, so results computed after a
                // miss are stored under the key that a later identical request looks for.
                uuid = md5;
                // 找到了就不用写了 srt_cov
                if (isSumamryExsit) {
                    // 沿用旧的时间
                    time = odpsPartition.getPartitionValue("time");
                }
            } else {
                // 清空过旧的partition
                if (Math.random() <= 0.1) {
                    // Non-cached requests prune the same way, but they list the partitions only
                    // when the random draw succeeds.
                    List<OdpsTablePartition> listPartitionsInfo = table.listPartitionsInfo();
                    if (listPartitionsInfo.size() >= SummaryTablePartitonCount) {
                        Collections.sort(listPartitionsInfo, new PartitionComparatorByTime());
                        for (int i = 0; i < SummaryTableDeletePartitionCount; i++) {
                            table.dropPartition(listPartitionsInfo.get(i));
                        }
                    }
                }
            }
            // 生成uuid
            if (uuid.isEmpty()) {
                // Non-cached runs get a unique part value: a random UUID with dashes replaced by
                // underscores, followed by "_" and the time stamp.
                uuid = UUID.randomUUID().toString().replaceAll("-", "_");
                uuid += "_";
                uuid += time;
            }
            for (int i = 0; i < exprClassification.length; i++) {
                LinkedHashMap<String, String> partitionPair = new LinkedHashMap<String, String>();
                partitionPair.put("tablename", xt.getOdpsTable().getTableName());
                partitionPair.put("time", time);

                partitionPair.put("part", uuid);
                partitionPair.put("class", String.valueOf(i));
                OdpsTablePartition otp = new OdpsTablePartition();
                otp.setPartitionPair(partitionPair);
            }
            // 重置一下otp
            LinkedHashMap<String, String> partitionPair = new LinkedHashMap<String, String>();
            // This partition carries tablename, time and part but no class; per-class partitions
            // add the class value later.
            partitionPair.put("tablename", xt.getOdpsTable().getTableName());
            partitionPair.put("time", time);
            partitionPair.put("part", uuid);
            OdpsTablePartition otp = new OdpsTablePartition();
            otp.setPartitionPair(partitionPair);
            // 如果确定是要读取旧的srt结果
            if (isSumamryExsit) {
                // A stored partition is read directly. If reading fails, the summary is recomputed
                // under a fresh time with the same MD5 part value.
                try {
                    return internal_readSRT(xt, exprStat, exprClassification, exprCondition, large_k, small_k, tableName, otp, bSaved, null, maxColNum);
                } catch (Exception ex) {
                    // 读取出错的情况，就直接重写一遍，就重新指定一下时间，覆盖重写吧
                    time = dateFormat4TempTableName.format(new Date());
                    LinkedHashMap<String, String> partitionPair1 = new LinkedHashMap<String, String>();
                    partitionPair1.put("tablename", xt.getOdpsTable().getTableName());
                    partitionPair1.put("time", time);
                    partitionPair1.put("part", uuid);
                    OdpsTablePartition otp1 = new OdpsTablePartition();
                    otp1.setPartitionPair(partitionPair1);
                    // odpsTableJson is passed on so the input description is not built a second
                    // time.
                    return internal_Classification(xt, odpsTableJson, partitionInfos, exprStat, exprClassification, exprCondition, tableName,
                                                   method, otp1, bSaved, outTableNames, small_k, large_k, maxFreqSize, isNeedFreq, isNeedHis,
                                                   maxColNum, ps, jel);
                }

            } else {
                // With no stored summary, the job is built and run, and its results are read back.
                return internal_Classification(xt, odpsTableJson, partitionInfos, exprStat, exprClassification, exprCondition, tableName,
                                               method, otp, bSaved, outTableNames, small_k, large_k, maxFreqSize, isNeedFreq, isNeedHis,
                                               maxColNum, ps, jel);
            }
        } else {
            // Only remote XTables are handled; any other table throws.
            throw new Exception("table must be odps table!");
        }
    }

    /**
     * Chooses between reading class results one at a time and reading them in batches of threads.
     * The threaded reader is used only for at most 100 stat columns together with more than 20
     * classes.
     */
    private static GISS internal_readSRT(XTable xt,
                                         String[] exprStat,
                                         String[] exprClassification,
                                         String exprCondition,
                                         int large_k,
                                         int small_k,
                                         String srtTableName,
                                         OdpsTablePartition srtPartitionInfos,
                                         boolean bSaved,
                                         String[] outXTs,
                                         int maxColNum) throws Exception {
        if (exprStat.length <= 100 && exprClassification.length > 20) {
            return internal_readSRT_Thread(xt, exprStat, exprClassification, exprCondition, large_k, small_k, srtTableName,
                    srtPartitionInfos, bSaved, outXTs, maxColNum);
        } else {
            return internal_readSRT_2(xt, exprStat, exprClassification, exprCondition, large_k, small_k, srtTableName,
                    srtPartitionInfos, bSaved, outXTs, maxColNum);
        }
    }

    /**
     * Reads each class's result in class order and adds it to the GISS under its expression. Each
     * result comes from the partition whose class value is the bare index i, under the time and
     * part of srtPartitionInfos. When bSaved is set, outXTs must hold one table name per class,
     * matched by index.
     */
    private static GISS internal_readSRT_2(XTable xt,
                                           String[] exprStat,
                                           String[] exprClassification,
                                           String exprCondition,
                                           int large_k,
                                           int small_k,
                                           String srtTableName,
                                           OdpsTablePartition srtPartitionInfos,
                                           boolean bSaved,
                                           String[] outXTs,
                                           int maxColNum) throws Exception {
        int numCondition = exprClassification.length;
        GISS odt = new GISS(exprStat);
        SummaryResultTable[] srts = new SummaryResultTable[numCondition];
        for (int i = 0; i < srts.length; i++) {
            LinkedHashMap<String, String> partitionPair = new LinkedHashMap<String, String>();
            partitionPair.put("tablename", xt.getOdpsTable().getTableName());
            partitionPair.put("time", srtPartitionInfos.getPartitionValue("time"));
            partitionPair.put("part", srtPartitionInfos.getPartitionValue("part"));
            partitionPair.put("class", String.valueOf(i));
            OdpsTablePartition otp = new OdpsTablePartition();
            otp.setPartitionPair(partitionPair);
            String srtString = otp.getPartitionPath();
            srts[i] = new SummaryResultTable(exprStat, srtTableName, srtString, large_k, small_k, maxColNum);
            odt.srts.put(exprClassification[i], srts[i]);
            if (bSaved) {
                XTable xt1 = new XTable(outXTs[i]);
                odt.xts.put(exprClassification[i], xt1);
            }
        }
        return odt;
    }

    /**
     * Reads class results with up to ten SummaryResultThread readers at a time. Each batch is
     * started, fully joined and collected before the next batch begins, and results are added in
     * class order.
     */
    private static GISS internal_readSRT_Thread(XTable xt,
                                                String[] exprStat,
                                                String[] exprClassification,
                                                String exprCondition,
                                                int large_k,
                                                int small_k,
                                                String srtTableName,
                                                OdpsTablePartition srtPartitionInfos,
                                                boolean bSaved,
                                                String[] outXTs,
                                                int maxColNum) throws Exception {
        int numCondition = exprClassification.length;
        GISS odt = new GISS(exprStat);
        SummaryResultTable[] srts = new SummaryResultTable[numCondition];
        String[] srtString = new String[srts.length];
        for (int i = 0; i < srts.length; i++) {
            LinkedHashMap<String, String> partitionPair = new LinkedHashMap<String, String>();
            partitionPair.put("tablename", xt.getOdpsTable().getTableName());
            partitionPair.put("time", srtPartitionInfos.getPartitionValue("time"));
            partitionPair.put("part", srtPartitionInfos.getPartitionValue("part"));
            partitionPair.put("class", String.valueOf(i));
            OdpsTablePartition otp = new OdpsTablePartition();
            otp.setPartitionPair(partitionPair);
            srtString[i] = otp.getPartitionPath();
        }
        // 每批同时读取的线程数
        int len = 10;
        // Example: 25 classes give num = 2 full batches of 10 and mod = 5 classes in a final,
        // smaller batch.
        int num = srts.length / len;
        int mod = srts.length % len;
        for (int inum = 0; inum < num; inum++) {
            SummaryResultThread[] summaryJobThread = new SummaryResultThread[len];
            for (int i = 0; i < summaryJobThread.length; i++) {
                summaryJobThread[i] = new SummaryResultThread(exprStat, srtTableName, srtString[inum * len + i], large_k, small_k, maxColNum);
                summaryJobThread[i].start();
            }
            for (int i = 0; i < summaryJobThread.length; i++) {
                summaryJobThread[i].join();
            }
            for (int i = 0; i < summaryJobThread.length; i++) {
                odt.srts.put(exprClassification[inum * len + i], summaryJobThread[i].getResult());
            }
        }
        if (mod != 0) {
            SummaryResultThread[] summaryJobThread = new SummaryResultThread[mod];
            for (int i = 0; i < summaryJobThread.length; i++) {
                summaryJobThread[i] = new SummaryResultThread(exprStat, srtTableName, srtString[num * len + i], large_k, small_k, maxColNum);
                summaryJobThread[i].start();
            }
            for (int i = 0; i < summaryJobThread.length; i++) {
                summaryJobThread[i].join();
            }
            for (int i = 0; i < summaryJobThread.length; i++) {
                odt.srts.put(exprClassification[num * len + i], summaryJobThread[i].getResult());
            }
        }
        // 读取outTable
        if (bSaved) {
            // Output tables are matched to classes by index, as in the sequential reader.
            for (int i = 0; i < srts.length; i++) {
                XTable xt1 = new XTable(outXTs[i]);
                odt.xts.put(exprClassification[i], xt1);
            }
        }
        return odt;
    }

    /**
     * Estimates memory from a per-column weight chosen by the two flags: 1024 for both, 250 for
     * frequency only, 900 for histogram only, 50 for neither. The weight is multiplied by columns
     * and classes and divided by 1024 with integer division. Example: frequency only, 40 columns
     * and 3 classes give 250·40·3/1024 = 29.
     */
    private static int ComputeSrtMemory(int classNum, int colNum, boolean isNeedFreq, boolean isNeedHis) {
        int srtOneCol = 0;
        if (isNeedFreq && isNeedHis) {
            srtOneCol = 1024;
        } else if (isNeedFreq && !isNeedHis) {
            srtOneCol = 250;
        } else if (!isNeedFreq && isNeedHis) {
            srtOneCol = 900;
        } else {
            srtOneCol = 50;
        }
        return srtOneCol * colNum * classNum / 1024;
    }

    /**
     * Builds and runs the distributed job, then reads its results. The input size, col·row·8, sets
     * the map instance count through ResourceEstimator; that count is scaled by the number of
     * classes and capped at MAXINSTANCE. The count picks one of three job shapes: map only, map
     * with one reducer, or map with a square-root layer of reducers and a final reducer. Output
     * partitions are named from srtPartitionInfos.
     */
    private static GISS internal_Classification(XTable xt,
                                                OdpsInputData otj,
                                                String[] partitionInfos,
                                                String[] exprStat,
                                                String[] exprClassification,
                                                String exprCondition,
                                                String srtTableName,
                                                String method,
                                                OdpsTablePartition srtPartitionInfos,
                                                boolean bSaved,
                                                String[] outPaths,
                                                int small_k,
                                                int large_k,
                                                int maxFreqSize,
                                                boolean isNeedFreq,
                                                boolean isNeedHis,
                                                int maxColNum,
                                                PrintStream ps,
                                                JobEventListener jel) throws Exception {
        // A null condition, class list or column list falls back to no filter, one default class
        // and all columns, respectively.
        if (exprCondition == null) {
            exprCondition = "1";
        }
        if (exprClassification == null) {
            exprClassification = new String[1];
            exprClassification[0] = "1";
        }
        if (exprStat == null) {
            exprStat = xt.getColNames();
        }
        // The flags travel to the job as 0 or 1.
        int isNeedFreqInt;
        if (isNeedFreq) {
            isNeedFreqInt = 1;
        } else {
            isNeedFreqInt = 0;
        }
        int isNeedHisInt;
        if (isNeedHis) {
            isNeedHisInt = 1;
        } else {
            isNeedHisInt = 0;
        }
        if (xt == null) {
            throw new Exception("the xtable is null!");
        }
        if (otj == null) {
            otj = new OdpsInputData(xt.getOdpsTable().getTableName(), partitionInfos);
        }


        long row = otj.getRowSize();
        long col = otj.getColSize();

        // Eight bytes are assumed per cell. Example: 1,000,000 rows by 10 columns give 80,000,000.
        long dataSize = col * row * 8;
        int instanceCount = ResourceEstimator.getInstanceNum(dataSize, false);

        // 处理resource的类型,将整个summary的instance规模限制再20000以内
        if (exprStat.length > 100) {
            // More classes mean more map instances, up to 20 times for wide requests and 5 times
            // otherwise. Example: a base of 3 with 150 columns and 30 classes gives 60, while 50
            // columns and 2 classes give 6.
            instanceCount *= Math.min(20, exprClassification.length);
        } else {
            instanceCount *= Math.min(5, exprClassification.length);
        }
        if (instanceCount > MAXINSTANCE) {
            instanceCount = MAXINSTANCE;
        }

        int usageCPU = 100;
        // SRT所需要的大小
        int usageMemory = ComputeSrtMemory(exprClassification.length, exprStat.length, isNeedFreq, isNeedHis);
        if (usageMemory > 10240) {
            throw new Exception("exprssion * col too much!");
        }
        // Example: 100 columns and 5 classes with both statistics give 500, plus 100 for the
        // columns, which is then raised to the 2048 floor.
        usageMemory += exprStat.length;
        if (usageMemory < 2048) {
            usageMemory = 2048;
        }
        Map<String, String> userParam = new HashMap<String, String>();

        // The listener is told the total instance count of the chosen job shape: 1 for map only,
        // the map instances plus 1 reducer, or the map instances plus the square-root reducer
        // layer plus 1.
        if (instanceCount <= 0) {
            throw new Exception("instance count is less than zero!");
        } else if (instanceCount == 1) {
            userParam.put("__name__", "basicStat1");
            if (jel != null) {
                jel.setInstanceNum(instanceCount);
            }
        } else if (instanceCount > 1 && instanceCount < 100) {
            userParam.put("__name__", "basicStat");
            if (jel != null) {
                jel.setInstanceNum(instanceCount + 1);
            }
        } else {
            userParam.put("__name__", "basicStat3");
            int instanceCount2 = (int) (Math.sqrt(instanceCount) + 0.5);
            userParam.put("InstanceCount2", String.valueOf(instanceCount2));
            if (jel != null) {
                jel.setInstanceNum(instanceCount + instanceCount2 + 1);
            }

        }
        String classString = "";
        String conditionString = "";

        int numCondition = exprClassification.length;
        if (numCondition == 0) {
            numCondition = 1;
        }
        // The plain default request sends the literal "1" for both strings. Otherwise, each class
        // expression is serialized and the results are joined with ";", and the condition is
        // serialized too.
        if (exprCondition.equals("1") && exprClassification.length == 1 && exprClassification[0].equals("1") && bSaved == false) {
            classString = "1";
            conditionString = "1";
        } else {
            for (int i = 0; i < numCondition; i++) {
                classString += updateExpr(xt, exprClassification[i]);
                if (i != numCondition - 1) {
                    classString += ";";
                }
            }
            conditionString = updateExpr(xt, exprCondition);
        }


        // Column indices joined with ";"; for example, stat columns at positions 0, 3 and 4 give
        // "0;3;4".
        String idxStat = "";
        for (int i = 0; i < exprStat.length; i++) {
            idxStat += String.valueOf(xt.findIndexFromName(exprStat[i]));
            if (i != exprStat.length - 1) {
                idxStat += ";";
            }
        }
        String outTables = "";
        int saved = 0;
        String partitionsInfoStr = "";
        if (partitionInfos != null && partitionInfos.length != 0) {
            for (String part : partitionInfos) {
                partitionsInfoStr += part;
                partitionsInfoStr += ",";
            }
            partitionsInfoStr = partitionsInfoStr.substring(0, partitionsInfoStr.length() - 1);
        }
        FuxiJobNode mj = new FuxiJobNode();
        // srtoutput直接在这里进行赋值
        String time = srtPartitionInfos.getPartitionPair().get("time");
        // The time and part of srtPartitionInfos name every partition the job writes, and
        // internal_readSRT later reads under the same time and part.
        String md5 = srtPartitionInfos.getPartitionPair().get("part");
        String[] srtPartitionList;
        // Wide requests get three partitions per class, in the order srt_cov, his, freq. Example:
        // with 2 classes the list holds 6 paths, and class 1's paths sit at indices 3, 4 and 5.
        if (exprStat.length > OnePartionColNum) {
            srtPartitionList = new String[exprClassification.length * 3];
            for (int i = 0; i < exprClassification.length; i++) {
                LinkedHashMap<String, String> partitionPair_srt = new LinkedHashMap<String, String>();
                partitionPair_srt.put("tablename", xt.getOdpsTable().getTableName());
                partitionPair_srt.put("time", time);
                partitionPair_srt.put("part", md5);
                partitionPair_srt.put("class", String.valueOf(i) + "_srt_cov");
                OdpsTablePartition otp_srt = new OdpsTablePartition();
                otp_srt.setPartitionPair(partitionPair_srt);
                srtPartitionList[i * 3] = otp_srt.getPartitionPath();
                LinkedHashMap<String, String> partitionPair_his = new LinkedHashMap<String, String>();
                partitionPair_his.put("tablename", xt.getOdpsTable().getTableName());
                partitionPair_his.put("time", time);
                partitionPair_his.put("part", md5);
                partitionPair_his.put("class", String.valueOf(i) + "_his");
                OdpsTablePartition otp_his = new OdpsTablePartition();
                otp_his.setPartitionPair(partitionPair_his);
                srtPartitionList[i * 3 + 1] = otp_his.getPartitionPath();
                LinkedHashMap<String, String> partitionPair_freq = new LinkedHashMap<String, String>();
                partitionPair_freq.put("tablename", xt.getOdpsTable().getTableName());
                partitionPair_freq.put("time", time);
                partitionPair_freq.put("part", md5);
                partitionPair_freq.put("class", String.valueOf(i) + "_freq");
                OdpsTablePartition otp_freq = new OdpsTablePartition();
                otp_freq.setPartitionPair(partitionPair_freq);
                srtPartitionList[i * 3 + 2] = otp_freq.getPartitionPath();
            }
        } else {
            // Otherwise, each class gets a single srt_cov partition at its own index.
            srtPartitionList = new String[exprClassification.length];
            for (int i = 0; i < exprClassification.length; i++) {
                LinkedHashMap<String, String> partitionPair_srt = new LinkedHashMap<String, String>();
                partitionPair_srt.put("tablename", xt.getOdpsTable().getTableName());
                partitionPair_srt.put("time", time);
                partitionPair_srt.put("part", md5);
                partitionPair_srt.put("class", String.valueOf(i) + "_srt_cov");
                OdpsTablePartition otp_srt = new OdpsTablePartition();
                otp_srt.setPartitionPair(partitionPair_srt);
                srtPartitionList[i] = otp_srt.getPartitionPath();
            }
        }


        // This layout must match the result table created earlier, since both use maxColNum String
        // columns named from v0 upwards.
        String[] srtCols = new String[maxColNum];
        Class[] srtTypes = new Class[maxColNum];
        for (int i = 0; i < maxColNum; i++) {
            srtCols[i] = "v" + String.valueOf(i);
            srtTypes[i] = String.class;
        }

        // out names the result table and all its partitions; it is sent to the job as the
        // SRTFolder JSON.
        OdpsOutputData out = new OdpsOutputData(srtTableName, srtPartitionList, srtCols, srtTypes);
        OdpsOutputData[] tableNames = null;
        // When saving, each output path gets a table with the stat column names and their source
        // types. Only these tables, not out, are serialized into OutPutTables, separated by
        // spaces.
        if (bSaved) {
            Class[] typeCols = xt.getColTypes();

            int[] idxStats = new int[exprStat.length];
            for (int i = 0; i < exprStat.length; i++) {
                idxStats[i] = OrderStat.findIndexFromName(xt, exprStat[i]);
            }

            Class[] typeStatc = new Class[exprStat.length];
            for (int i = 0; i < exprStat.length; i++) {
                typeStatc[i] = typeCols[idxStats[i]];
            }
            int nclass = exprClassification.length;
            XTable xts[] = new XTable[nclass];

            String[] colNames = exprStat;
            Class[] colTypes = xt.getOdpsTable().getTypes();
            Class[] out_colTypes = new Class[colNames.length];
            for (int j = 0; j < out_colTypes.length; j++) {
                out_colTypes[j] = colTypes[xt.findIndexFromName(exprStat[j])];
            }

            tableNames = new OdpsOutputData[outPaths.length + 1];
            for (int i = 0; i < outPaths.length; i++) {

                tableNames[i] = new OdpsOutputData(outPaths[i], colNames, out_colTypes);
            }
            tableNames[outPaths.length] = out;
            for (int i = 0; i < outPaths.length; i++) {
                outTables += tableNames[i].toJson();
                if (i != outPaths.length - 1) {
                    outTables += " ";
                }
            }
            saved = 1;
        }

        // The job name is "summary" plus the method suffix, if one is given.
        mj.Name = "summary";
        if (method != null && !method.isEmpty()) {
            mj.Name += method;
        }

        if (instanceCount <= 0) {
            throw new Exception("instance count is less than zero!");
        } else if (instanceCount == 1) {

            // With a single instance, MapTaskSimple does all the work, so it also receives
            // NumCondition, Partition and SRTFolder, which the other shapes give to their
            // reducers.
            FuxiTaskNode mapTask = new FuxiTaskNode();
            mapTask.Parameters.put("KMax", String.valueOf(large_k));
            mapTask.Parameters.put("KMin", String.valueOf(small_k));
            mapTask.Parameters.put("MaxFreqSize", String.valueOf(maxFreqSize));
            mapTask.Parameters.put("InstanceCount", String.valueOf(instanceCount));
            mapTask.Parameters.put("InputTableJsonStr", otj.toJson());
            mapTask.Parameters.put("ClassString", classString);
            mapTask.Parameters.put("ConditionString", conditionString);
            mapTask.Parameters.put("BSave", String.valueOf(saved));
            mapTask.Parameters.put("idxStat", idxStat);
            mapTask.Parameters.put("OutPutTables", outTables);
            mapTask.Parameters.put("NumCondition", String.valueOf(exprClassification.length));
            mapTask.Parameters.put("Partition", srtPartitionInfos.getPartitionPath());
            mapTask.Parameters.put("IsNeedFreq", isNeedFreqInt);
            mapTask.Parameters.put("IsNeedHis", isNeedHisInt);
            mapTask.Parameters.put("MaxColLen", maxColNum);
            mapTask.Parameters.put("SRTFolder", out.toJson());
            mapTask.InstanceCount = instanceCount;
            mapTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
            mapTask.Resource.CPU = usageCPU;
            mapTask.Resource.Memory = usageMemory;
            mapTask.RetryTimes = 2;
            mapTask.TaskWorkerClassName = "MapTaskSimple";
            mj.Description.Tasks.put("MapTask", mapTask);
        } else if (instanceCount > 1 && instanceCount < 100) {
            // Map instances feed one ReduceTask through a MODE_MAP_REDUCE pipe. The reducer
            // receives the partition and SRTFolder parameters for writing results and gets one
            // more retry than the map task.
            FuxiTaskNode mapTask = new FuxiTaskNode();
            mapTask.Parameters.put("KMax", String.valueOf(large_k));
            mapTask.Parameters.put("KMin", String.valueOf(small_k));
            mapTask.Parameters.put("MaxFreqSize", String.valueOf(maxFreqSize));
            mapTask.Parameters.put("InstanceCount", String.valueOf(instanceCount));
            mapTask.Parameters.put("InputTableJsonStr", otj.toJson());
            mapTask.Parameters.put("ClassString", classString);
            mapTask.Parameters.put("ConditionString", conditionString);
            mapTask.Parameters.put("BSave", String.valueOf(saved));
            mapTask.Parameters.put("idxStat", idxStat);
            mapTask.Parameters.put("OutPutTables", outTables);
            mapTask.Parameters.put("IsNeedFreq", isNeedFreqInt);
            mapTask.Parameters.put("IsNeedHis", isNeedHisInt);

            mapTask.Parameters.put("MaxColLen", maxColNum);
            mapTask.InstanceCount = instanceCount;
            mapTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
            mapTask.Resource.CPU = usageCPU;
            mapTask.Resource.Memory = usageMemory;
            mapTask.RetryTimes = 2;
            mapTask.TaskWorkerClassName = "MapTask";
            mapTask.Parameters.put("/SetLimit/core", "unlimited");

            FuxiTaskNode reduceTask1 = new FuxiTaskNode();
            reduceTask1.Parameters.put("NumCondition", String.valueOf(exprClassification.length));
            reduceTask1.Parameters.put("Partition", srtPartitionInfos.getPartitionPath());
            reduceTask1.Parameters.put("SRTFolder", out.toJson());
            reduceTask1.Parameters.put("IsNeedFreq", isNeedFreqInt);
            reduceTask1.Parameters.put("IsNeedHis", isNeedHisInt);
            reduceTask1.Parameters.put("MaxColLen", maxColNum);
            reduceTask1.Parameters.put("/SetLimit/core", "unlimited");
            reduceTask1.InstanceCount = 1;
            reduceTask1.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
            reduceTask1.Resource.CPU = usageCPU;
            reduceTask1.Resource.Memory = usageMemory;
            reduceTask1.RetryTimes = 3;
            reduceTask1.TaskWorkerClassName = "ReduceTask";

            mj.Description.Tasks.put("MapTask", mapTask);
            mj.Description.Tasks.put("ReduceTask", reduceTask1);


            mj.Description.Pipes = new FuxiPipeNode[1];
            mj.Description.Pipes[0] = new FuxiPipeNode();
            mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
            mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
            mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

        } else {
            // Map output goes to about sqrt(instanceCount) ReduceTask1 instances and from there to
            // a single ReduceTask2, connected by two MODE_MAP_REDUCE pipes.
            FuxiTaskNode mapTask = new FuxiTaskNode();
            mapTask.Parameters.put("KMax", String.valueOf(large_k));
            mapTask.Parameters.put("KMin", String.valueOf(small_k));
            mapTask.Parameters.put("MaxFreqSize", String.valueOf(maxFreqSize));
            mapTask.Parameters.put("InstanceCount", String.valueOf(instanceCount));
            mapTask.Parameters.put("InputTableJsonStr", otj.toJson());
            mapTask.Parameters.put("ClassString", classString);
            mapTask.Parameters.put("ConditionString", conditionString);
            mapTask.Parameters.put("BSave", String.valueOf(saved));
            mapTask.Parameters.put("idxStat", idxStat);
            mapTask.Parameters.put("OutPutTables", outTables);
            mapTask.Parameters.put("IsNeedFreq", isNeedFreqInt);
            mapTask.Parameters.put("IsNeedHis", isNeedHisInt);
            mapTask.Parameters.put("MaxColLen", maxColNum);
            mapTask.InstanceCount = instanceCount;
            mapTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
            mapTask.Resource.CPU = usageCPU;
            mapTask.Resource.Memory = usageMemory;
            mapTask.RetryTimes = 2;
            mapTask.TaskWorkerClassName = "MapTask";

            FuxiTaskNode reduceTask1 = new FuxiTaskNode();
            reduceTask1.Parameters.put("NumCondition", String.valueOf(exprClassification.length));
            reduceTask1.Parameters.put("Partition", srtPartitionInfos.getPartitionPath());
            reduceTask1.Parameters.put("SRTFolder", out.toJson());
            reduceTask1.Parameters.put("IsNeedFreq", isNeedFreqInt);
            reduceTask1.Parameters.put("IsNeedHis", isNeedHisInt);
            reduceTask1.Parameters.put("MaxColLen", maxColNum);
            // Rounded square root. Example: 400 map instances give (int)(20 + 0.5) = 20
            // first-level reducers.
            reduceTask1.InstanceCount = (int) (Math.sqrt(instanceCount) + 0.5);
            reduceTask1.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
            reduceTask1.Resource.CPU = usageCPU;
            reduceTask1.Resource.Memory = usageMemory;
            reduceTask1.RetryTimes = 3;
            reduceTask1.TaskWorkerClassName = "ReduceTask1";
            FuxiTaskNode reduceTask2 = new FuxiTaskNode();
            reduceTask2.Parameters.put("NumCondition", String.valueOf(exprClassification.length));
            reduceTask2.Parameters.put("Partition", srtPartitionInfos.getPartitionPath());
            reduceTask2.Parameters.put("SRTFolder", out.toJson());
            reduceTask2.Parameters.put("IsNeedFreq", isNeedFreqInt);
            reduceTask2.Parameters.put("IsNeedHis", isNeedHisInt);
            reduceTask2.Parameters.put("MaxColLen", maxColNum);

            reduceTask2.InstanceCount = 1;
            reduceTask2.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
            reduceTask2.Resource.CPU = usageCPU;
            reduceTask2.Resource.Memory = usageMemory;
            reduceTask2.RetryTimes = 3;
            reduceTask2.TaskWorkerClassName = "ReduceTask2";
            mj.Description.Tasks.put("MapTask", mapTask);
            mj.Description.Tasks.put("ReduceTask", reduceTask1);
            mj.Description.Tasks.put("ReduceTask2", reduceTask2);

            mj.Description.Pipes = new FuxiPipeNode[2];
            mj.Description.Pipes[0] = new FuxiPipeNode();
            mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
            mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
            mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";
            mj.Description.Pipes[1] = new FuxiPipeNode();
            mj.Description.Pipes[1].Source.AccessPoint = "ReduceTask:toReduceTask2";
            mj.Description.Pipes[1].Destination.AccessPoint = "ReduceTask2:fromReduceTask";
            mj.Description.Pipes[1].Mode = "MODE_MAP_REDUCE";
        }
        // The executor fills calcResult, and its first entry goes into the failure message.
        String calcResult[] = new String[1];
        // The whole job description is serialized with GSON and passed to XLibExecutor, which
        // returns only after the job has ended.
        String json = XLibConstant.GSON.toJson(mj);
        Instance.TaskStatus result;

        if (!bSaved) {
            result = XLibExecutor.syncExec(new MRJson(json), calcResult, jel, ps);
        } else {
            result = XLibExecutor.syncExec(new MRJson(json), calcResult, jel, ps);
        }

        // Cancellation and failure raise separate exceptions; results are read only after success.
        if (Instance.TaskStatus.Status.CANCELLED == result.getStatus()) {
            throw new Exception("job is cancelled");
        }
        if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
            throw new Exception("job is failed " + calcResult[0]);
        }
        // Results are read back from the partitions the job has just written.
        GISS dt = internal_readSRT(xt, exprStat, exprClassification, exprCondition, large_k, small_k, srtTableName,
                    srtPartitionInfos, bSaved, outPaths, maxColNum);
        return dt;
    }

    /**
     * srt表是根据多个tag来的
     * 
     * @param odpsTableJson
     * @param exprStat
     * @param exprClassification
     * @param exprCondition
     * @return
     * @throws Exception
     */
    private static String md54Summary(OdpsInputData odpsTableJson,
                                      String[] exprStat,
                                      String[] exprClassification,
                                      String exprCondition) throws Exception {

        // The MD5 covers, in this order: table name, owner, creation and last-modified times,
        // column names and types, the input data's own MD5, the stat columns, classes, condition
        // and Version. Any change, including a modification of the table, gives a new key and so a
        // cache miss.
        OdpsTable odpsTable = new OdpsTable(odpsTableJson.getTableName());
        XMessageDigest xmd = new XMessageDigest();
        xmd.update(odpsTable.getTableName());
        xmd.update(odpsTable.getOwner());
        xmd.update(odpsTable.getCreateTime().toString());
        xmd.update(odpsTable.getLastModifiedTime().toString());

        for (int i = 0; i < odpsTable.getColNum(); i++) {
            xmd.update(odpsTable.getColNames()[i]);
        }

        for (int i = 0; i < odpsTable.getColNum(); i++) {
            xmd.update(odpsTable.getDataColTypes()[i].getName());
        }
        xmd.update(odpsTableJson.getMD5());
        for (String exprStat1 : exprStat) {
            xmd.update(exprStat1);
        }
        for (String exprClassification1 : exprClassification) {
            xmd.update(exprClassification1);
        }
        xmd.update(exprCondition);
        xmd.update(Version);
        return xmd.digest2HexString();

    }

    /**
     * Sends MTable-backed tables to the local two-pass computation and everything else to the
     * remote path, with no output tables and no explicit result table.
     */
    private static GISS subSummary(XTable xt,
                                   String[] partitionInfos,
                                   String[] exprStat,
                                   String[] exprClassification,
                                   String exprCondition,
                                   int kMin,
                                   int kMax,
                                   int maxFreqCount,
                                   PrintStream ps,
                                   JobEventListener jel) throws Exception {
        if (xt.isMTable()) {
            return internal_mtable(xt.getMTable(), exprStat, exprClassification, false, exprCondition, kMin, kMax, maxFreqCount);
        } else {
            return internal_Classification(xt, partitionInfos, exprStat, exprClassification, exprCondition, false, null, null, "", kMin, kMax, maxFreqCount, ps, jel);
        }
    }

    // 简单的Summary，对每个Group选定的列做统计
    public static SummaryResultTable simpleSummary(String tableName,
                                                   String[] partitions,
                                                   String[] selectedColNames,
                                                   JobEventListener jel) throws Exception {
        // Single-class, unfiltered simple summary; getSRT returns that class's table.
        return simpleSummaryByClasses(tableName, partitions, selectedColNames, new String[]{"1"}, "1", jel).getSRT();
    }

    public static GISS simpleSummaryByClasses(String tableName, String[] exprClassification) throws Exception {
        // No partitions, all columns and no listener.
        return simpleSummaryByClasses(tableName, null, null, exprClassification, "1", null);
    }

    public static GISS simpleSummaryByClasses(String tableName,
                                              String[] exprClassification,
                                              PrintStream ps) throws Exception {
        return simpleSummaryByClasses(tableName, null, null, exprClassification, "1", null, ps);
    }

    public static GISS simpleSummaryByClasses(String tableName,
                                              String[] partitions,
                                              String[] selectedColNames,
                                              String[] exprClassification,
                                              String exprCondition,
                                              JobEventListener jel) throws Exception {
        // System.out receives the table creation and job output.
        return simpleSummaryByClasses(tableName, partitions, selectedColNames, exprClassification, exprCondition, jel, System.out);
    }

    /**
     * Runs a lighter summary job over the chosen columns and writes per-class results into a fresh
     * temp table with a single v0 column. The results are then read back and the temp table is
     * dropped. Unlike the full summary, there is no caching and no class-based instance scaling,
     * and resources are fixed at 100 CPU and 2000 memory.
     */
    public static GISS simpleSummaryByClasses(String tableName,
                                              String[] partitions,
                                              String[] selectedColNames,
                                              String[] exprClassification,
                                              String exprCondition,
                                              JobEventListener jel,
                                              PrintStream ps) throws Exception {

        XTable xt = new XTable(tableName);
        String statResultTable = XLibSession.getTempTableName();

        String classString = "";
        int numCondition = exprClassification.length;
        if (numCondition == 0) {
            numCondition = 1;
        }
        // Class expressions are serialized against the column names and joined with ";".
        for (int i = 0; i < numCondition; i++) {
            classString += updateExpr(xt, exprClassification[i]);
            if (i != numCondition - 1) {
                classString += ";";
            }
        }
        // 如果参数为空则代表需要对所有的列做处理
        // selectedColNames只支持列名
        if (selectedColNames == null) {
            // A null list means all columns; an empty list is rejected.
            selectedColNames = xt.getColNames();
        }
        if (selectedColNames.length == 0) {
            throw new Exception("selectedColNames must not be empty!");
        }
        // 此处就要做column的check了
        String idxStat = "";
        // Column indices joined with ";", as in the full summary.
        for (int i = 0; i < selectedColNames.length; i++) {
            idxStat += String.valueOf(xt.findIndexFromName(selectedColNames[i]));
            if (i != selectedColNames.length - 1) {
                idxStat += ";";
            }
        }
        // 时间的格式
        SimpleDateFormat dateFormat4TempTableName = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String time = dateFormat4TempTableName.format(new Date());

        List<Column> otpk = new ArrayList<Column>();
        Column key1 = new Column("tablename", OdpsType.STRING, "table name");
        otpk.add(key1);
        Column key2 = new Column("time", OdpsType.STRING, "compute time");
        otpk.add(key2);
        Column key3 = new Column("part", OdpsType.STRING, "md5");
        otpk.add(key3);
        Column key4 = new Column("class", OdpsType.STRING, "class");
        otpk.add(key4);

        // Results fit in a single String column, v0, unlike the v0 to vN layout of the full
        // summary.
        String[] nameCols = {"v0"};
        Class[] types = {String.class};
        OdpsTable.create(statResultTable, nameCols, types, otpk, ps);
        OdpsTable odpsTableNew = new OdpsTable(statResultTable);

        // 生成uuid
        String uuid = UUID.randomUUID().toString().replaceAll("-", "_");
        // Each run gets a unique part value built from a random UUID and the time stamp.
        uuid += "_";
        uuid += time;

        // The job writes one "_srt_cov" partition per class, while the reader later addresses
        // partitions by the bare class index.
        String[] outPartitions = new String[exprClassification.length];
        for (int i = 0; i < exprClassification.length; i++) {
            LinkedHashMap<String, String> partitionPair = new LinkedHashMap<String, String>();
            partitionPair.put("tablename", xt.getOdpsTable().getTableName());
            partitionPair.put("time", time);
            partitionPair.put("part", uuid);
            partitionPair.put("class", String.valueOf(i) + "_srt_cov");
            OdpsTablePartition otp = new OdpsTablePartition();
            otp.setPartitionPair(partitionPair);
            outPartitions[i] = otp.getPartitionPath();

        }
        // 重置一下otp
        LinkedHashMap<String, String> partitionPair = new LinkedHashMap<String, String>();
        // This partition has no class key; its path is sent as the Partition parameter.
        partitionPair.put("tablename", xt.getOdpsTable().getTableName());
        partitionPair.put("time", time);
        partitionPair.put("part", uuid);
        OdpsTablePartition otp = new OdpsTablePartition();
        otp.setPartitionPair(partitionPair);

        OdpsInputData otj = new OdpsInputData(xt.getOdpsTable().getTableName(), partitions);
        long row = otj.getRowSize();
        long col = otj.getColSize();
        // 如果行列规模为0 说明表格是空表,此时根据selectedColNames的情况来设置
        if (row == 0) {
            // An empty input returns one empty, typed result table per class without launching a
            // job.
            LinkedHashMap<String, SummaryResultTable> srtMap = new LinkedHashMap<String, SummaryResultTable>();
            String[] colNames = selectedColNames;
            Class[] colTypes = xt.getOdpsTable().getTypes();
            Class[] out_colTypes = new Class[colNames.length];
            for (int j = 0; j < out_colTypes.length; j++) {
                out_colTypes[j] = colTypes[xt.findIndexFromName(selectedColNames[j])];
            }
            for (int i = 0; i < exprClassification.length; i++) {
                srtMap.put(exprClassification[i], new SummaryResultTable(selectedColNames, out_colTypes));
            }
            return new GISS(selectedColNames, srtMap);
        }


        // Same 8-bytes-per-cell estimate, capped at MAXINSTANCE but not scaled by the number of
        // classes.
        long dataSize = col * row * 8;
        int instanceCount = ResourceEstimator.getInstanceNum(dataSize, false);
        if (instanceCount > MAXINSTANCE) {
            instanceCount = MAXINSTANCE;
        }

        OdpsOutputData otj_out = new OdpsOutputData(statResultTable, outPartitions, nameCols, types);

        Map<String, String> userParam = new HashMap<String, String>();

        if (instanceCount <= 0) {
            throw new Exception("instance count is less than zero!");
        } else if (instanceCount == 1) {
            userParam.put("__name__", "basicStat1");
            if (jel != null) {
                jel.setInstanceNum(instanceCount);
            }
        } else if (instanceCount > 1 && instanceCount < 100) {
            userParam.put("__name__", "basicStat");
            if (jel != null) {
                jel.setInstanceNum(instanceCount + 1);
            }
        } else {
            userParam.put("__name__", "basicStat3");
            int instanceCount2 = (int) (Math.sqrt(instanceCount) + 0.5);
            userParam.put("InstanceCount2", String.valueOf(instanceCount2));
            if (jel != null) {
                jel.setInstanceNum(instanceCount + instanceCount2 + 1);
            }

        }
        FuxiJobNode mj = new FuxiJobNode();
        // Same three job shapes as the full summary, but with Simple* task workers; every task
        // gets the input, class, condition and partition parameters.
        if (instanceCount <= 0) {
            throw new Exception("instance count is less than zero!");
        } else if (instanceCount == 1) {
            int usageCPU = 100;
            int usageMemory = 2000;

            mj.Name = "simple_summary";

            FuxiTaskNode mapTask = new FuxiTaskNode();
            mapTask.Parameters.put("InstanceCount", String.valueOf(instanceCount));
            mapTask.Parameters.put("InputTableJsonStr", otj.toJson());
            mapTask.Parameters.put("ClassString", classString);
            mapTask.Parameters.put("ConditionString", updateExpr(xt, exprCondition));
            mapTask.Parameters.put("idxStat", idxStat);
            mapTask.Parameters.put("NumCondition", String.valueOf(exprClassification.length));
            mapTask.Parameters.put("Partition", otp.getPartitionPath());
            mapTask.Parameters.put("SRTFolder", otj_out.toJson());
            mapTask.Parameters.put("SingleStatResultTable", "");
            mapTask.Parameters.put("ColNameStr", "");
            mapTask.Parameters.put("OutputTablePartitionStr", "");
            mapTask.InstanceCount = instanceCount;
            mapTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
            mapTask.Resource.CPU = usageCPU;
            mapTask.Resource.Memory = usageMemory;
            mapTask.RetryTimes = 2;
            mapTask.TaskWorkerClassName = "SimpleMapTaskSimple";
            mj.Description.Tasks.put("MapTask", mapTask);
        } else if (instanceCount > 1 && instanceCount < 100) {
            int usageCPU = 100;
            int usageMemory = 2000;

            mj.Name = "simple_summary";
            FuxiTaskNode mapTask = new FuxiTaskNode();
            mapTask.Parameters.put("InstanceCount", String.valueOf(instanceCount));
            mapTask.Parameters.put("InputTableJsonStr", otj.toJson());
            mapTask.Parameters.put("ClassString", classString);
            mapTask.Parameters.put("ConditionString", updateExpr(xt, exprCondition));
            mapTask.Parameters.put("idxStat", idxStat);
            mapTask.Parameters.put("NumCondition", String.valueOf(exprClassification.length));
            mapTask.Parameters.put("Partition", otp.getPartitionPath());
            mapTask.Parameters.put("SRTFolder", otj_out.toJson());
            mapTask.Parameters.put("SingleStatResultTable", "");
            mapTask.Parameters.put("ColNameStr", "");
            mapTask.Parameters.put("OutputTablePartitionStr", "");
            mapTask.InstanceCount = instanceCount;
            mapTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
            mapTask.Resource.CPU = usageCPU;
            mapTask.Resource.Memory = usageMemory;
            mapTask.RetryTimes = 2;
            mapTask.TaskWorkerClassName = "SimpleMapTask2";
            FuxiTaskNode reduceTask1 = new FuxiTaskNode();
            reduceTask1.Parameters.put("InstanceCount", String.valueOf(instanceCount));
            reduceTask1.Parameters.put("InputTableJsonStr", otj.toJson());
            reduceTask1.Parameters.put("ClassString", classString);
            reduceTask1.Parameters.put("ConditionString", updateExpr(xt, exprCondition));
            reduceTask1.Parameters.put("idxStat", idxStat);
            reduceTask1.Parameters.put("NumCondition", String.valueOf(exprClassification.length));
            reduceTask1.Parameters.put("Partition", otp.getPartitionPath());
            reduceTask1.Parameters.put("SRTFolder", otj_out.toJson());
            reduceTask1.Parameters.put("SingleStatResultTable", "");
            reduceTask1.Parameters.put("ColNameStr", "");
            reduceTask1.Parameters.put("OutputTablePartitionStr", "");
            reduceTask1.InstanceCount = 1;
            reduceTask1.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
            reduceTask1.Resource.CPU = usageCPU;
            reduceTask1.Resource.Memory = usageMemory;
            reduceTask1.RetryTimes = 3;
            reduceTask1.TaskWorkerClassName = "SimpleReduceTask";

            mj.Description.Tasks.put("MapTask", mapTask);
            mj.Description.Tasks.put("ReduceTask", reduceTask1);


            mj.Description.Pipes = new FuxiPipeNode[1];
            mj.Description.Pipes[0] = new FuxiPipeNode();
            mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
            mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
            mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

        } else {
            String userName = "xlibuser";
            int usageCPU = 100;
            int usageMemory = 2000;
            int priority = 2000;

            mj.Name = "simple_summary";

            FuxiTaskNode mapTask = new FuxiTaskNode();
            mapTask.Parameters.put("InputTableJsonStr", otj.toJson());
            mapTask.Parameters.put("ClassString", classString);
            mapTask.Parameters.put("ConditionString", updateExpr(xt, exprCondition));
            mapTask.Parameters.put("idxStat", idxStat);
            mapTask.Parameters.put("NumCondition", String.valueOf(exprClassification.length));
            mapTask.Parameters.put("Partition", otp.getPartitionPath());
            mapTask.Parameters.put("SRTFolder", otj_out.toJson());
            mapTask.Parameters.put("SingleStatResultTable", "");
            mapTask.Parameters.put("ColNameStr", "");
            mapTask.Parameters.put("OutputTablePartitionStr", "");

            mapTask.Parameters.put("InstanceCount", String.valueOf(instanceCount));
            mapTask.InstanceCount = instanceCount;
            mapTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
            mapTask.Resource.CPU = usageCPU;
            mapTask.Resource.Memory = usageMemory;
            mapTask.RetryTimes = 2;
            mapTask.TaskWorkerClassName = "SimpleMapTaskMul";
            FuxiTaskNode reduceTask1 = new FuxiTaskNode();
            reduceTask1.Parameters.put("InputTableJsonStr", otj.toJson());
            reduceTask1.Parameters.put("ClassString", classString);
            reduceTask1.Parameters.put("ConditionString", updateExpr(xt, exprCondition));
            reduceTask1.Parameters.put("idxStat", idxStat);
            reduceTask1.Parameters.put("NumCondition", String.valueOf(classString));
            reduceTask1.Parameters.put("NumCondition", String.valueOf(exprClassification.length));
            reduceTask1.Parameters.put("Partition", otp.getPartitionPath());
            reduceTask1.Parameters.put("SRTFolder", otj_out.toJson());
            reduceTask1.Parameters.put("SingleStatResultTable", "");
            reduceTask1.Parameters.put("ColNameStr", "");
            reduceTask1.Parameters.put("OutputTablePartitionStr", "");

            // Rounded square root of the map instance count, as in the full summary.
            reduceTask1.InstanceCount = (int) (Math.sqrt(instanceCount) + 0.5);
            reduceTask1.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
            reduceTask1.Resource.CPU = usageCPU;
            reduceTask1.Resource.Memory = usageMemory;
            reduceTask1.RetryTimes = 3;
            reduceTask1.TaskWorkerClassName = "SimpleReduceTask1";
            FuxiTaskNode reduceTask2 = new FuxiTaskNode();
            reduceTask2.Parameters.put("InputTableJsonStr", otj.toJson());
            reduceTask2.Parameters.put("ClassString", classString);
            reduceTask2.Parameters.put("ConditionString", updateExpr(xt, exprCondition));
            reduceTask2.Parameters.put("idxStat", idxStat);
            reduceTask2.Parameters.put("NumCondition", String.valueOf(classString));
            reduceTask2.Parameters.put("NumCondition", String.valueOf(exprClassification.length));
            reduceTask2.Parameters.put("Partition", otp.getPartitionPath());
            reduceTask2.Parameters.put("SRTFolder", otj_out.toJson());
            reduceTask2.Parameters.put("SingleStatResultTable", "");
            reduceTask2.Parameters.put("ColNameStr", "");
            reduceTask2.InstanceCount = 1;
            reduceTask2.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
            reduceTask2.Resource.CPU = usageCPU;
            reduceTask2.Resource.Memory = usageMemory;
            reduceTask2.RetryTimes = 3;
            reduceTask2.TaskWorkerClassName = "SimpleReduceTask2";
            mj.Description.Tasks.put("MapTask", mapTask);
            mj.Description.Tasks.put("ReduceTask", reduceTask1);
            mj.Description.Tasks.put("ReduceTask2", reduceTask2);

            mj.Description.Pipes = new FuxiPipeNode[2];
            mj.Description.Pipes[0] = new FuxiPipeNode();
            mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
            mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
            mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";
            mj.Description.Pipes[1] = new FuxiPipeNode();
            mj.Description.Pipes[1].Source.AccessPoint = "ReduceTask:toReduceTask2";
            mj.Description.Pipes[1].Destination.AccessPoint = "ReduceTask2:fromReduceTask";
            mj.Description.Pipes[1].Mode = "MODE_MAP_REDUCE";
        }
        String calcResult[] = new String[1];
        String json = XLibConstant.GSON.toJson(mj);
        // Runs synchronously; cancellation and failure throw before any result is read.
        Instance.TaskStatus result = XLibExecutor.syncExec(new MRJson(json), calcResult, jel, ps);
        if (Instance.TaskStatus.Status.CANCELLED == result.getStatus()) {
            throw new Exception("job is cancelled");
        }
        if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
            throw new Exception("job is failed " + calcResult[0]);
        }
        // The class results are built from the temp table before it is dropped at the end.
        GISS odt = new GISS(selectedColNames);
        SummaryResultTable[] srts = new SummaryResultTable[numCondition];
        for (int i = 0; i < srts.length; i++) {
            LinkedHashMap<String, String> partitionPair1 = new LinkedHashMap<String, String>();
            partitionPair1.put("tablename", xt.getOdpsTable().getTableName());
            partitionPair1.put("time", otp.getPartitionValue("time"));
            partitionPair1.put("part", otp.getPartitionValue("part"));
            partitionPair1.put("class", String.valueOf(i));
            OdpsTablePartition otp1 = new OdpsTablePartition();
            otp1.setPartitionPair(partitionPair1);
            String srtString = otp1.getPartitionPath();
            srts[i] = new SummaryResultTable(selectedColNames,
                    statResultTable, srtString);
            odt.srts.put(exprClassification[i], srts[i]);
        }
        OdpsTable.dropTempTable(statResultTable);
        return odt;
    }
}

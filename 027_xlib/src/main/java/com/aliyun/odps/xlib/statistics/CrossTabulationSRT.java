/*
 * Builds cross-tabulated summary statistics. For each pairing of a row category expression with a
 * column category expression it collects per-column statistics of the matching records, and it
 * also keeps a total for each row, each column and the whole table. An in-memory table is scanned
 * locally with MeasureCalculator objects. Any other table is handled by init, which submits a
 * map-reduce job, writes one temp-table partition per condition and reads those partitions back in
 * parallel. show, getMTable and getSrts only render a filled instance, so a calc method must run
 * first to set rowExpr, colExpr and all four result fields.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.expression.LogicFunc;
import com.aliyun.odps.xlib.common.expression.LogicFuncLiteral;
import com.aliyun.odps.xlib.common.expression.LogicFuncUtil;
import com.aliyun.odps.xlib.common.io.MTableInputStream;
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
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.statistics.analysis.CorrespondenceAnalysis;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * 交叉列联结果 CrossTabulation
 */
public class CrossTabulationSRT {

    /**
     * Indexed as [row expression index][column expression index], in the same order as rowExpr and
     * colExpr.
     */
    SummaryResultTable srts[][] = null;	// crosstabulation
    SummaryResultTable srtsRow[] = null;	// row total
    SummaryResultTable srtsCol[] = null;	// col total
    SummaryResultTable srtAll = null;	// all total


    /**
     * These labels also define the index order of srts, srtsRow and srtsCol; calc fills them
     * before any rendering method can run.
     */
    String rowExpr[] = null;
    String colExpr[] = null;

    /**
     * Prints a tab-separated grid to standard output. The first line holds the column expressions
     * and then "Total". Each row line holds its label, one value per cell and its row total. The
     * last line holds the column totals and the grand total.
     */
    public void show(String colName, StatisticsVariable sVar)
            throws Exception {
        System.out.println("[Cross Tabulation]  " + colName + "  @  " + sVar);

        // sVar selects which measure StatisticsVariable.value takes from the colName column of
        // each SummaryResultTable.
        int nrow = this.rowExpr.length;
        int ncol = this.colExpr.length;
        // The leading blank cell keeps the header aligned over the row-label column.
        System.out.print(" 	");
        for (int j = 0; j < ncol; j++) {
            System.out.print(colExpr[j] + "	");
        }
        System.out.println("Total");

        // srts and srtsRow must have at least nrow entries, and each srts row must have ncol
        // entries, or this loop throws.
        for (int i = 0; i < nrow; i++) {
            System.out.print(rowExpr[i] + "	");
            for (int j = 0; j < ncol; j++) {
                System.out.print(StatisticsVariable.value(sVar, srts[i][j].col(colName)) + "	");
            }
            System.out.println(StatisticsVariable.value(sVar, srtsRow[i].col(colName)));
        }
        // The bottom line reuses the column-total tables, and its last value is the grand total.
        System.out.print("Total 	");
        for (int j = 0; j < ncol; j++) {
            System.out.print(StatisticsVariable.value(sVar, srtsCol[j].col(colName)) + "	");
        }
        System.out.println(StatisticsVariable.value(sVar, srtAll.col(colName)));
    }

    /**
     * Returns the same grid as show, but as an (R+2)-by-(C+2) table of strings. For R=2 row and
     * C=3 column expressions that is 4 rows by 5 columns, named col0..col4.
     */
    public MTable getMTable(String colName, StatisticsVariable sVar)
            throws Exception{
        String colNameMT[] = new String[colExpr.length + 2];
        for (int i  = 0; i < colNameMT.length; i++){
            colNameMT[i] = "col"+i;
        }
        // Every column gets the same declared type, while every stored value is a String.
        Class colTypes[] = new Class[colExpr.length + 2];
        for (int i  = 0; i < colTypes.length; i++){
            colTypes[i] = Class.class;
        }
        // Row 0 and column 0 hold labels, the last row and last column hold totals, and the
        // bottom-right corner holds the grand total.
        Object[][] data = new Object[rowExpr.length + 2][colExpr.length + 2];
        data[0][0] = "classfication";
        for ( int i = 0; i < colExpr.length; i++){
            data[0][i+1] = colExpr[i];
        }
        data[0][colExpr.length+1] = "Total";

        for (int j = 0; j < rowExpr.length; j++){
            data[ j + 1][0] = rowExpr[j];
        }
        data[rowExpr.length+1][0] = "Total";

        // Each interior cell (i, j) goes one row down and one column right of srts[i][j] to leave
        // room for the label row and label column.
        for (int j = 0; j < colExpr.length; j++) {
            for (int i = 0; i < rowExpr.length; i++) {
                data[i+1][j+1] = String.valueOf(StatisticsVariable.value(sVar, srts[i][j].col(colName)));
            }
        }
        // Column totals fill the last row, in columns 1..C.
        for (int i = 0; i < srtsCol.length; i++) {
            data[rowExpr.length+1][i+1] = String.valueOf(StatisticsVariable.value(sVar, srtsCol[i].col(colName)));
        }
        // Row totals fill the last column, in rows 1..R.
        for ( int i = 0; i < srtsRow.length; i++) {
            data[i+1][colExpr.length+1] = String.valueOf(StatisticsVariable.value(sVar, srtsRow[i].col(colName)));
        }
        data[rowExpr.length+1][colExpr.length+1] = String.valueOf(StatisticsVariable.value(sVar, srtAll.col(colName)));

        return new MTable(colNameMT, colTypes, data);

    }
    /**
     * Flattens every result into one insertion-ordered map. For each row it adds the cells keyed
     * "row and col" and then the row total keyed by the row expression. After that come the column
     * totals keyed by the column expression, and finally the grand total keyed "1".
     */
    public GISS getSrts(){
        LinkedHashMap<String, SummaryResultTable> Srts = new LinkedHashMap<String, SummaryResultTable>();
        for(int i=0;i<rowExpr.length;i++){
            for(int j=0;j<colExpr.length;j++) {
                Srts.put(rowExpr[i]+" and "+colExpr[j],srts[i][j]);
            }
            // Keys are plain expression strings, so a later put with an equal string (for example
            // a column expression identical to a row expression) replaces the earlier entry.
            Srts.put(rowExpr[i], srtsRow[i]);
        }
        for(int j=0;j<colExpr.length;j++){
            Srts.put(colExpr[j],srtsCol[j]);
        }
        Srts.put("1",srtAll);
        // The column names come from the grand-total table and are assumed to match every other
        // table in the map.
        return new GISS(srtAll.colNames,Srts);
    }

    /**
     * Computes the cross-tabulation over a table. An in-memory table is scanned here, with every
     * column treated as a statistic. Any other table is delegated to the distributed path, with
     * all of its column names passed as the statistic expressions.
     */
    public static CrossTabulationSRT calc(XTable xt,
                                          String exprRowCat[],
                                          String exprColCat[])
            throws Exception {
        CrossTabulationSRT crotab = new CrossTabulationSRT();

        // In-memory path: one MeasureCalculator per (row expression, column expression, column),
        // fed record by record.
        if (xt.isMTable()){
            int nstat = xt.getColNum();
            int nrow = exprRowCat.length;
            int ncol = exprColCat.length;

            // nstat equals the table's column count, so each column gets its own calculator in
            // every cell.
            MeasureCalculator mcs[][][] = new MeasureCalculator[nrow][ncol][nstat];
            for (int i = 0; i < nrow; i++) {
                for (int j = 0; j < ncol; j++) {
                    for (int k = 0; k < nstat; k++) {
                        mcs[i][j][k] = new MeasureCalculator();
                    }
                }
            }

            crotab.rowExpr = new String[nrow];
            LogicFunc funcRowCat[] = new LogicFunc[nrow];
            for (int i = 0; i < nrow; i++) {
                crotab.rowExpr[i] = exprRowCat[i];
                // Category expressions are compiled against the table's column names, so they can
                // refer to those columns.
                funcRowCat[i] = LogicFuncUtil.create(exprRowCat[i], xt.getColNames());
            }

            crotab.colExpr = new String[ncol];
            LogicFunc funcColCat[] = new LogicFunc[ncol];
            for (int i = 0; i < ncol; i++) {
                crotab.colExpr[i] = exprColCat[i];
                funcColCat[i] = LogicFuncUtil.create(exprColCat[i], xt.getColNames());
            }

            MTableInputStream xis = new MTableInputStream(xt.getMTable());

            LogicFuncLiteral[] logicfp = new LogicFuncLiteral[nstat];
            ArrayList<Comparable> vals = new ArrayList<Comparable>();
            ArrayList<Integer> selectedRowIdx = new ArrayList<Integer>();
            ArrayList<Integer> selectedColIdx = new ArrayList<Integer>();
            double ds[] = new double[nstat];

            // readWithFuncParam fills logicfp with the current record's values, one literal per
            // column. The category functions are evaluated against these literals.
            while (xis.readWithFuncParam(vals, logicfp)) {
                for (int t = 0; t < nstat; t++) {
                    // Non-numeric values are recorded as 0.0, so they still count as observations
                    // in each matching cell.
                    if (logicfp[t].isNumeric()) {
                        ds[t] = logicfp[t].doubleValue();
                    } else {
                        ds[t] = 0.0;
                    }
                }

                // The index lists are reused across records, so they must be cleared before each
                // record is classified.
                selectedRowIdx.clear();
                selectedColIdx.clear();

                // A record may match several row expressions and several column expressions. It is
                // then added to every matching cell, and a record matching no row or no column is
                // not added anywhere.
                for (int i = 0; i < nrow; i++) {
                    if (LogicFuncUtil
                            .evaluate(funcRowCat[i], logicfp)
                            .weakBooleanValue())
                        selectedRowIdx.add(new Integer(i));
                }

                for (int j = 0; j < ncol; j++) {
                    if (LogicFuncUtil
                            .evaluate(funcColCat[j], logicfp)
                            .weakBooleanValue())
                        selectedColIdx.add(new Integer(j));
                }

                // Every matching (row, column) pair gets every column's value, so each cell's
                // calculators see the same set of records.
                for (Integer r : selectedRowIdx) {
                    for (Integer c : selectedColIdx) {
                        for (int k = 0; k < nstat; k++)
                            mcs[r][c][k].calculate(ds[k]);
                    }
                }
            }

            // ----- summary result table ------
            crotab.srts = new SummaryResultTable[nrow][ncol];

            for (int i = 0; i < nrow; i++) {
                for (int j = 0; j < ncol; j++) {
                    // Each cell's table has one SummaryResultCol per column, in column order,
                    // taken from the finished calculators.
                    crotab.srts[i][j] = new SummaryResultTable(xt.getColNames());
                    crotab.srts[i][j].src = new SummaryResultCol[nstat];
                    for (int k = 0; k < nstat; k++) {
                        crotab.srts[i][j].src[k] = mcs[i][j][k].getFinalResult();
                    }
                }
            }

            // Totals merge the cell calculators instead of rescanning the data. A record that sits
            // in two cells of a row is therefore counted twice in that row's total, and one
            // matching no column expression is absent from it.
            MeasureCalculator mcsTemp = null;
            // row totals
            crotab.srtsRow = new SummaryResultTable[nrow];
            for (int i = 0; i < nrow; i++){
                crotab.srtsRow[i] = new SummaryResultTable(xt.getColNames());
                crotab.srtsRow[i].src = new SummaryResultCol[nstat];
                for (int k = 0; k < nstat; k++) {
                    mcsTemp = new MeasureCalculator();
                    for (int j = 0; j < ncol; j++){
                        // calculate with a MeasureCalculator argument merges that cell's
                        // accumulated state into the fresh calculator.
                        mcsTemp.calculate(mcs[i][j][k]);
                    }
                    crotab.srtsRow[i].src[k] = mcsTemp.getFinalResult();
                }
            }

            // column totals
            crotab.srtsCol = new SummaryResultTable[ncol];
            for (int j = 0; j < ncol; j++){
                crotab.srtsCol[j] = new SummaryResultTable(xt.getColNames());
                crotab.srtsCol[j].src = new SummaryResultCol[nstat];
                for (int k = 0; k < nstat; k++) {
                    mcsTemp = new MeasureCalculator();
                    for (int i = 0; i < nrow; i++){
                        // Column totals merge down the rows of one column, the mirror of the
                        // row-total loop.
                        mcsTemp.calculate(mcs[i][j][k]);
                    }
                    crotab.srtsCol[j].src[k] = mcsTemp.getFinalResult();
                }
            }

            // grand total
            crotab.srtAll = new SummaryResultTable(xt.getColNames());
            crotab.srtAll.src = new SummaryResultCol[nstat];
            for (int k = 0; k < nstat; k++){
                MeasureCalculator mcsAll = new MeasureCalculator();
                for (int i = 0; i < nrow; i++){
                    for (int j = 0; j < ncol; j++){
                        // The grand total merges all R*C cells for each column.
                        mcsAll.calculate(mcs[i][j][k]);
                    }
                }
                crotab.srtAll.src[k] = mcsAll.getFinalResult();
            }
        }else {
            // Non-memory tables take the distributed path with no partitions, filter "1" and
            // isCross true, through the four-argument overload below.
            crotab = CrossTabulationSRT.calc(xt.tableName, xt.getColNames(), exprRowCat, exprColCat);
        }
        return crotab;
    }
    /**
     * 交叉列联表结果（全表）
     * @param tableName 表名
     * @param colExpr 列分类变量表达式
     * @param rowExpr 行分类变量表达式
     * @param exprStat 其他变量表达式
     * @return 交叉列联表概要统计结果
     */
    public static CrossTabulationSRT calc (String tableName, String exprStat[],
                                           String rowExpr[], String colExpr[]) throws Exception {
        // A null partition list and "1" as the filter expression are passed with isCross set to
        // true.
        return calc(tableName, null, "1", exprStat, rowExpr, colExpr, true);
    }

    /**
     * 交叉列联表结果（部分列）
     * @param tableName 表名
     * @param exprStat 其他变量表达式列表
     * @param rowExpr 行分类变量表达式列表
     * @param colExpr 列分类变量表达式列表
     * @param isCross 是否是Cross
     * @return 交叉列联表概要统计结果
     */
    public static CrossTabulationSRT calc(String tableName, String[] partitionList,
                                          String filter, String[] exprStat,
                                          String[] rowExpr, String[] colExpr,
                                          boolean isCross) throws Exception {
        // The job event listener is passed as null, so job progress is not reported to any
        // listener.
        return calc(tableName,partitionList,filter, exprStat, rowExpr,colExpr, isCross, null);
    }

    /**
     * Like the overload below, but a single row or column expression that names a table column is
     * first expanded into a list of category expressions. The expansion uses a Summary result: srt
     * if it is given, otherwise one computed into a temp table.
     */
    public static CrossTabulationSRT calc(SummaryResultTable srt,
                                          String tableName, String partitionList[],
                                          String filter,
                                          String exprStat[],
                                          String rowExpr[],
                                          String colExpr[],
                                          boolean isCross, JobEventListener jel)
            throws Exception {
        XTable xt = new XTable(tableName);
        String tmpSrtTableName = null;
        // Expansion happens only when exactly one expression is given and it resolves to a column
        // index of 0 or more.
        if (rowExpr.length == 1 &&
                OrderStat.findIndexFromName(xt, rowExpr[0]) >= 0){
            // The summary is computed at most once: if the row expansion already built it, srt is
            // no longer null when the column check runs.
            if(srt == null) {
                tmpSrtTableName = XLibSession.getTempTableName();
                srt = Summary.calc(tableName, partitionList, null, tmpSrtTableName, null);
            }
            // getExprs derives the category expressions for that column from the summary result.
            rowExpr = CorrespondenceAnalysis.getExprs(srt, rowExpr[0]);
        }
        if (colExpr.length == 1 &&
                OrderStat.findIndexFromName(xt, colExpr[0]) >= 0){
            if(srt == null) {
                tmpSrtTableName = XLibSession.getTempTableName();
                srt = Summary.calc(tableName, partitionList, null, tmpSrtTableName, null);
            }
            colExpr = CorrespondenceAnalysis.getExprs(srt, colExpr[0]);
        }
        // The temporary summary table is dropped once both expansions are done, because the
        // expressions are already derived from the in-memory srt.
        if (tmpSrtTableName != null) {
            OdpsTable.dropTempTable(tmpSrtTableName);
        }
        // The cell count is capped at 300, so 20 row and 16 column expressions (320) are rejected
        // before any job is submitted.
        if(rowExpr.length*colExpr.length > 300){
            throw new Exception("row exprs * col exprs is larger than 300!");
        }
        CrossTabulationSRT  csrt = new CrossTabulationSRT();

        csrt.colExpr = colExpr;
        csrt.rowExpr = rowExpr;

        csrt.srts = new SummaryResultTable[rowExpr.length][colExpr.length];
        csrt.srtsRow = new SummaryResultTable[rowExpr.length];
        csrt.srtsCol = new SummaryResultTable[colExpr.length];
        // init returns (R+1)*(C+1) tables in row-major order, where index C in each row is that
        // row's total and the last row holds the column totals.
        SummaryResultTable[] tmp = init(tableName,partitionList,filter,exprStat,rowExpr,colExpr,isCross, jel);
        for(int i=0;i<rowExpr.length;i++){
            for(int j=0;j<colExpr.length;j++) {
                // For R=2 and C=3 the stride is 4, so cell (1,2) is at index 1*4+2=6.
                csrt.srts[i][j] = tmp[i*(colExpr.length+1) + j];
            }
        }
        for(int i=0;i<rowExpr.length;i++){
            // Row 1's total is at 1*4+3=7 with the same sizes.
            csrt.srtsRow[i] = tmp[i*(colExpr.length+1) + colExpr.length];
        }
        for(int j=0;j<colExpr.length;j++){
            // Column totals start after the R full rows. With R=2 and C=3, column 0 is at 2*4=8.
            csrt.srtsCol[j] = tmp[rowExpr.length*(colExpr.length+1) + j];
        }
        // The grand total is the last slot, for example 3*4-1=11.
        csrt.srtAll = tmp[(rowExpr.length+1)*(colExpr.length+1) -1];

        return csrt;
    }
    /**
     * Runs the distributed cross-tabulation on the given expressions, with no column expansion and
     * no cell-count limit, and unpacks init's flat array with the same layout as the overload
     * above.
     */
    public static CrossTabulationSRT calc(String tableName, String partitionList[],
                                          String filter,
                                          String exprStat[],
                                          String rowExpr[],
                                          String colExpr[],
                                          boolean isCross, JobEventListener jel)
            throws Exception {
        CrossTabulationSRT srt = new CrossTabulationSRT();

        srt.colExpr = colExpr;
        srt.rowExpr = rowExpr;

        srt.srts = new SummaryResultTable[rowExpr.length][colExpr.length];
        srt.srtsRow = new SummaryResultTable[rowExpr.length];
        srt.srtsCol = new SummaryResultTable[colExpr.length];
        // rowExpr and colExpr must be non-null; their lengths fix both the job's condition count
        // and the unpacking offsets.
        SummaryResultTable[] tmp = init(tableName,partitionList,filter,exprStat,rowExpr,colExpr,isCross, jel);
        for(int i=0;i<rowExpr.length;i++){
            for(int j=0;j<colExpr.length;j++) {
                srt.srts[i][j] = tmp[i*(colExpr.length+1) + j];
            }
        }
        for(int i=0;i<rowExpr.length;i++){
            srt.srtsRow[i] = tmp[i*(colExpr.length+1) + colExpr.length];
        }
        for(int j=0;j<colExpr.length;j++){
            srt.srtsCol[j] = tmp[rowExpr.length*(colExpr.length+1) + j];
        }
        srt.srtAll = tmp[(rowExpr.length+1)*(colExpr.length+1) -1];

        return srt;
    }

    /**
     * Submits one map-reduce job that computes every condition's summary and writes it to its own
     * partition of a new temp table. It then reads back conditionCount SummaryResultTable objects
     * in row-major cell, row-total, column-total and grand-total order, and drops the table.
     */
    private static SummaryResultTable[] init(String tableName, String[] partitionList,
                                             String filter, String exprStat[],
                                             String rowExpr[], String colExpr[],
                                             boolean isCross, JobEventListener jel)
            throws Exception {
        int usageCPU = 100;
        int usageMemory = 4000;
        // Checked first, so no job or temp table is created for an empty statistic list.
        if (exprStat == null || exprStat.length == 0)
            throw new Exception("expr stat must not empty!");
        // The extra row and column slot in each dimension hold the totals. For example, 2 row and
        // 3 column expressions give 12 conditions.
        int conditionCount = (rowExpr.length+1)*(colExpr.length+1);

        OdpsInputData otj = new OdpsInputData(tableName, partitionList);
        long row = otj.getRowSize();
        long col = otj.getColSize();
        // The input size is estimated as 8 bytes per cell of the input table.
        long dataSize = col*row*8;
        // This computes colExpr.length times the truncated natural log of rowExpr.length, divided
        // by 250 using integer division. For C=10 and R=20, ln 20≈2.99 truncates to 2, and
        // 20/250=0, so rate falls back to 1. A single row expression always gives rate 0 and then
        // 1.
        int rate = colExpr.length * (int) Math.log(rowExpr.length) / 250;
        if (rate == 0) rate = 1;
        // The estimator's instance count is multiplied by 4.
        int instanceCount = ResourceEstimator.getInstanceNum(dataSize * rate, false) * 4;

        // The map instance count is clamped to the range 1..20000.
        if (instanceCount > 20000) {
            instanceCount = 20000;
        } else if (instanceCount <= 0) {
            instanceCount = 1;
        }

        int reduceInstanceCount = 1;
        // The reducer writes its results to this temp table.
        String statResultTable = XLibSession.getTempTableName();

        // Millisecond timestamp, used both as a partition value and as a suffix of the part value.
        SimpleDateFormat dateFormat4TempTableName = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String time = dateFormat4TempTableName.format(new Date());

        List<com.aliyun.odps.Column> otpk = new ArrayList<com.aliyun.odps.Column>();
        com.aliyun.odps.Column key1 = new com.aliyun.odps.Column("tablename", OdpsType.STRING,"table name");
        otpk.add(key1);

        com.aliyun.odps.Column key2 = new com.aliyun.odps.Column("time", OdpsType.STRING,"compute time");
        otpk.add(key2);

        com.aliyun.odps.Column key3 = new com.aliyun.odps.Column("part", OdpsType.STRING,"md5");
        otpk.add(key3);

        com.aliyun.odps.Column key4 = new com.aliyun.odps.Column("class", OdpsType.STRING,"class");
        otpk.add(key4);

        // The part value combines a random UUID (with dashes replaced by underscores) and the
        // time, so concurrent runs on the same table write to different partitions.
        String uuid = UUID.randomUUID().toString().replaceAll("-","_");
        uuid = uuid + "_";
        uuid = uuid + time;
        LinkedHashMap<String, String> partitionPair = new LinkedHashMap<String, String>();
        partitionPair.put("tablename",tableName);
        partitionPair.put("time",time);
        partitionPair.put("part", uuid);
        // This partition has no class key; it is handed to the reducer as the base output
        // partition.
        OdpsTablePartition otp = new OdpsTablePartition();
        otp.setPartitionPair(partitionPair);
        String srtPartitionList[] = new String[conditionCount];
        String srtPartitionListSpec[] = new String[conditionCount];

        // Condition i gets its own partition under the base one, with class "i_srt_cov", so
        // partition index equals result index.
        for(int i=0;i<conditionCount;i++){
            LinkedHashMap<String, String> partitionPair_srt = new LinkedHashMap<String, String>();
            partitionPair_srt.put("tablename",tableName);
            partitionPair_srt.put("time",time);
            partitionPair_srt.put("part", uuid);
            partitionPair_srt.put("class", String.valueOf(i)+"_srt_cov");

            OdpsTablePartition otp_srt = new OdpsTablePartition();
            otp_srt.setPartitionPair(partitionPair_srt);
            srtPartitionList[i] = otp_srt.getPartitionPath();
            srtPartitionListSpec[i] = otp_srt.getPartitionPath();
        }
        // The output table has a single string column, v0.
        String srtCols[] = new String[1];
        Class srtTypes[] = new Class[1];
        for (int i = 0; i < 1; i++) {
            srtCols[i] = "v" + String.valueOf(i);
            srtTypes[i] = String.class;
        }
        // The output is declared with every condition partition up front, and its JSON is passed
        // to the reducer.
        OdpsOutputData otj_out = new OdpsOutputData(statResultTable,
                srtPartitionList, srtCols, srtTypes);
        XTable xt = new XTable(tableName);
        // --- Job -----
        FuxiJobNode mj = new FuxiJobNode();
        mj.Name = "cross_stat";

        FuxiTaskNode mapTask = new FuxiTaskNode();
        mapTask.Parameters.put("InstanceCount", instanceCount);
        mapTask.Parameters.put("InputTableJsonStr", otj.toJson());
        // The filter and every category expression are rewritten by Summary.updateExpr against the
        // table before being shipped to the workers.
        mapTask.Parameters.put("Filter", Summary.updateExpr(xt,filter));
        mapTask.Parameters.put("KMax", String.valueOf(100));
        mapTask.Parameters.put("KMin", String.valueOf(100));
        mapTask.Parameters.put("MaxFreqSize", String.valueOf(10000));
        if (isCross) {
            mapTask.Parameters.put("IsCross", "1");
        } else {
            mapTask.Parameters.put("IsCross", "0");
        }
        // The row and column expressions are sent as JSON string arrays, whose order defines the
        // condition indices.
        String[] rowClassStrs = new String[rowExpr.length];
        for(int i=0;i<rowExpr.length;i++){
            rowClassStrs[i] = Summary.updateExpr(xt,rowExpr[i]);
        }
        // The key casing differs between RowClassString and colClassString; the worker reads these
        // exact names.
        mapTask.Parameters.put("RowClassString", new Gson().toJson(rowClassStrs));
        String[] colClassStrs = new String[colExpr.length];
        for(int i=0;i<colExpr.length;i++){
            colClassStrs[i] = Summary.updateExpr(xt,colExpr[i]);
        }
        mapTask.Parameters.put("colClassString", new Gson().toJson(colClassStrs));
        // Statistic columns are sent as their table indices joined by semicolons, for example
        // "0;3;5" for three columns.
        String idxStat = "";
        for (int i = 0; i < exprStat.length; i++){
            idxStat += String.valueOf(xt.findIndexFromName(exprStat[i]));
            if (i != exprStat.length -1){
                idxStat += ";";
            }
        }
        mapTask.Parameters.put("IdxStat", idxStat);

        // The instance count is set both as a task parameter and as the node's own field.
        mapTask.InstanceCount = instanceCount;
        mapTask.ExecutableUri = "package://odps_xlib_mrd_b/cross_stat";
        mapTask.Resource.CPU = usageCPU;
        mapTask.Resource.Memory = usageMemory;
        mapTask.RetryTimes = 1;
        mapTask.TaskWorkerClassName = "CrossMapTaskSRT";

        FuxiTaskNode reduceTask = new FuxiTaskNode();
        // A single reducer gathers every condition, and NumCondition tells it how many there are.
        reduceTask.Parameters.put("InstanceCount", reduceInstanceCount);
        reduceTask.Parameters.put("NumCondition", (rowExpr.length+1)*(colExpr.length+1));
        reduceTask.Parameters.put("OutTableJsonStr", otj_out.toJson());
        // The reducer receives the base partition path without the class key.
        reduceTask.Parameters.put("OutTablePartition", otp.getPartitionPath());
        reduceTask.Parameters.put("/SetLimit/core", "unlimited");

        reduceTask.InstanceCount = reduceInstanceCount;
        reduceTask.ExecutableUri = "package://odps_xlib_mrd_b/cross_stat";
        reduceTask.Resource.CPU = usageCPU;
        reduceTask.Resource.Memory = usageMemory;
        reduceTask.RetryTimes = 1;
        reduceTask.TaskWorkerClassName = "CrossReduceTaskSRT";

        mj.Description.Tasks.put("MapTask", mapTask);
        mj.Description.Tasks.put("ReduceTask", reduceTask);

        // One pipe connects the map output to the reduce input in map-reduce mode.
        mj.Description.Pipes = new FuxiPipeNode[1];
        mj.Description.Pipes[0] = new FuxiPipeNode();
        mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
        mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
        mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

        // The whole job description is serialized to JSON and run synchronously; jel, which may be
        // null, receives job events.
        String json = XLibConstant.GSON.toJson(mj);
        String[] calcResult = new String[1];
        Instance.TaskStatus result = XLibExecutor.syncExec(new MRJson(json), calcResult, jel);
        // On failure the exception message joins the status and the text returned in
        // calcResult[0].
        if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception(result.getStatus() + calcResult[0]);
        }
        // read the per-condition results back in batches of parallel threads
        SummaryResultTable[] srts = new SummaryResultTable[conditionCount];
        // Results are read by up to 50 threads at a time. For 63 conditions that means one full
        // batch of 50 (num=1) and a remainder batch of 13 (mod=13).
        int step = 50;
        int num = conditionCount/step;
        int mod = conditionCount%step;
        SRTThread[] srtThreads = new SRTThread[step];
        String srtString;
        for (int i=0;i<num;i++) {
            for (int j = 0; j < srtThreads.length; j++) {
                // The path passed to SRTThread is the partition path with its last 8 characters
                // ("_srt_cov") cut off; SummaryResultTable appends them again.
                srtString = srtPartitionListSpec[i*step+j].substring(0,srtPartitionList[i*step+j].length()-8);
                srtThreads[j] = new SRTThread(exprStat, statResultTable, srtString,i*step+j);
                // Each thread gets its condition index, which is also its slot in srts.
                srtThreads[j].start();
            }
            // Every thread in a batch is joined before any result is read, so getResult is called
            // only after that thread has finished.
            for (int j = 0; j < srtThreads.length; j++) {
                srtThreads[j].join();
            }
            for (int j = 0; j < srtThreads.length; j++) {
                srts[i*step + j] = srtThreads[j].getResult();
            }
        }
        // The remainder batch runs only when conditionCount is not a multiple of 50.
        if(mod != 0 ) {
            srtThreads= new SRTThread[mod];
            for (int j = 0; j < srtThreads.length; j++) {
                // The remainder batch builds the path the same way as the full batches.
                srtString = srtPartitionList[num*step+j].substring(0,srtPartitionList[num*step+j].length()-8);
                srtThreads[j] = new SRTThread(exprStat, statResultTable, srtString, num * step + j);
                srtThreads[j].start();
            }
            for (int j = 0; j < srtThreads.length; j++) {
                srtThreads[j].join();
            }
            for (int j = 0; j < srtThreads.length; j++) {
                srts[num * step + j] = srtThreads[j].getResult();
            }
        }
        // The temp table is dropped only after every partition has been read back.
        OdpsTable.dropTempTable(statResultTable);
        return srts;
    }
}

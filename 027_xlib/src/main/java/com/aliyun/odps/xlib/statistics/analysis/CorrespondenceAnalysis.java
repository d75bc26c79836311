/*
 * Runs correspondence analysis on a table of counts and keeps the results as public fields for
 * drawing, printing and JSON. The table overloads get counts from CrossTabulation, one cell per
 * row-expression and column-expression pair. The matrix overload turns those counts into
 * standardized residuals Z, takes Z's singular value decomposition and scales U·S and V·S by the
 * inverse square root of the row and column masses. That gives principal coordinates on the first
 * two axes. getExprs and getKeys read a summary column's frequency map and turn its distinct
 * values into filter expressions or plain labels, in the map's key order. toChart and __repr__
 * read fields that only the static calc methods fill in.
 */
package com.aliyun.odps.xlib.statistics.analysis;

import com.aliyun.odps.xlib.common.chart.ChartDrawable;
import com.aliyun.odps.xlib.common.chart.JFChart;
import com.aliyun.odps.xlib.common.chart.XCategoryDataset;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.statistics.CrossTabulation;
import com.aliyun.odps.xlib.statistics.OrderStat;
import com.aliyun.odps.xlib.statistics.SummaryResultTable;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.aliyun.odps.xlib.util.jama.JMatrix;
import com.aliyun.odps.xlib.util.jama.JMatrixFunc;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.TreeMap;

import org.jfree.chart.JFreeChart;

/**
 * 对应分析
 */
public class CorrespondenceAnalysis implements ChartDrawable {

    public int nrow;     // nrows 
    public int ncol;     // ncols

    /* 主坐标轴*/
    public double[] sv;  // singular value 
    /**
     * pct[k] = T·sv[k]²/chi2. This is the share of total inertia carried by axis k: a value from 0
     * to 1, not a percentile.
     */
    public double[] pct;    // percentiles

    /* 点拓扑 */
    public String[] rowTags;     // nrows-vector for row labels
    public String[] colTags;     // ncols-vector for col labels 
    /**
     * The second coordinate is 0.0 when the decomposition gives only one axis.
     */
    public double[][] rowPos;     // row pos in two main axis，[nrows][2]
    public double[][] colPos;     // col pos in two main axis, [ncols][2]

    /* legends */
    public String rowLegend;     // row axis name
    public String colLegend;     // col axis name

    /**
     * 对应分析(correspondence analysis, CA)
     *
     * @param tableName:  表名，输入表名g
     * @param rowLegend:  工作量列名
     * @param rowExprs:   解析行列名
     * @param colLegend:  问题列名
     * @param colExprs:   解析工作量列名
     * @return 返回CorrespondenceAnalysis实例
     */
    public static CorrespondenceAnalysis calc(String tableName, String rowLegend, String[] rowExprs,
            String colLegend, String[] colExprs) throws Exception {
        // The expressions are also used as their own labels, and no partition filter is applied.
        return calc(tableName, null, rowLegend, rowExprs, rowExprs, colLegend, colExprs, colExprs);
    }

    /**
     * 分区表对应分析(correspondence analysis, CA)
     *
     * @param tableName:    表名，输入表名g
     * @param partitionList:分区条件
     * @param rowLegend:    工作量列名
     * @param rowExprs:     解析行列名
     * @param colLegend:    问题列名
     * @param colExprs:     解析工作量列名
     * @return 返回CorrespondenceAnalysis实例
     */
    public static CorrespondenceAnalysis calc(String tableName, String[] partitionList,
            String rowLegend, String[] rowTags, String[] rowExprs, String colLegend, String[] colTags,
            String[] colExprs) throws Exception {

        // 1. 计算交叉统计表
        CrossTabulation crossTabulation = CrossTabulation.calc(tableName, partitionList, rowExprs, colExprs);

        // 2. 取出计数表
        double[][] X = new double[rowExprs.length][colExprs.length];
        for (int i = 0; i < rowExprs.length; i++) {
            for (int j = 0; j < colExprs.length; j++) {
                // counts is indexed [row expression][column expression], so X has one row per row
                // expression.
                X[i][j] = crossTabulation.counts[i][j];
            }
        }
        return calc(X, rowLegend, rowTags, colLegend, colTags);
    }

    /**
     * 分区表对应分析(correspondence analysis, CA)
     *
     * @param tableName：   表名，输入表名g
     * @param partitionList:分区条件
     * @param rowLegend:    工作量列名
     * @param rowExprs:     解析行列名
     * @param colLegend:    问题列名
     * @param colExprs:     解析工作量列名
     * @return 返回CorrespondenceAnalysis实例
     */
    public static CorrespondenceAnalysis calc(String tableName, String[] partitionList,
            String rowLegend, String[] rowTags, String[] rowExprs, String colLegend, String[] colTags,
            String[] colExprs, JobEventListener jel) throws Exception {

        // 1. 计算交叉统计表
        CrossTabulation crossTabulation = CrossTabulation.calc(null, tableName, partitionList, rowExprs, colExprs, jel);

        /* 行列变量pick到分类变量上 */
        XTable xt = new XTable(tableName);
        // A lone expression matching a column name (index >= 0) is replaced by CrossTabulation's
        // own rowExpr list. That list then sets both the size of X and the row labels, so X
        // matches the shape of the counts.
        if (rowExprs.length == 1 && OrderStat.findIndexFromName(xt, rowExprs[0]) >= 0) {
            rowExprs = crossTabulation.rowExpr;
            rowTags = crossTabulation.rowExpr;
        }
        if (colExprs.length == 1 && OrderStat.findIndexFromName(xt, colExprs[0]) >= 0) {
            colExprs = crossTabulation.colExpr;
            colTags = crossTabulation.colExpr;
        }

        // 2. 取出计数表
        double[][] X = new double[rowExprs.length][colExprs.length];
        for (int i = 0; i < rowExprs.length; i++) {
            for (int j = 0; j < colExprs.length; j++) {
                X[i][j] = crossTabulation.counts[i][j];
            }
        }
        return calc(X, rowLegend, rowTags, colLegend, colTags);
    }

    /**
     * 对应分析(correspondence analysis, CA)
     *
     * @param srt:       上一次统计结果表
     * @param tableName: 表名
     * @param rowLegend: 工作量列名
     * @param rowExprs:  解析行列名
     * @param colLegend: 问题列名
     * @param colExprs:  解析工作量列名
     * @return 返回CorrespondenceAnalysis实例
     */
    public static CorrespondenceAnalysis calc(SummaryResultTable srt, String tableName,
            String[] partitionList, String rowLegend, String[] rowTags, String[] rowExprs, String colLegend,
            String[] colTags, String[] colExprs) throws Exception {

        // Delegates to the listener overload with a null listener.
        return calc(tableName, partitionList, rowLegend, rowTags, rowExprs, colLegend, colTags,
                colExprs, null);
    }

    /**
     * 对应分析(correspondence analysis, CA)
     *
     * @param srt:       上一次统计结果表
     * @param tableName: 表名
     * @param rowLegend: 工作量列名
     * @param rowExprs:  解析行列名
     * @param colLegend: 问题列名
     * @param colExprs:  解析工作量列名
     * @param jel:       进度回调函数
     * @return 返回CorrespondenceAnalysis实例
     */
    public static CorrespondenceAnalysis calc(SummaryResultTable srt, String tableName,
            String[] partitionList, String rowLegend, String[] rowTags, String[] rowExprs, String colLegend,
            String[] colTags, String[] colExprs, JobEventListener jel) throws Exception {

        return calc(tableName, partitionList, rowLegend, rowTags, rowExprs, colLegend, colTags,
                colExprs, jel);
    }

    /**
     * 对应分析(correspondence analysis, CA)
     *
     * @param X:
     * @param rowLegend: 工作量列名
     * @param rowTags:   解析行列名
     * @param colLegend: 问题列名
     * @param colTags:   解析工作量列名
     * @return 返回CorrespondenceAnalysis实例
     */
    public static CorrespondenceAnalysis calc(double[][] X, String rowLegend, String[] rowTags,
            String colLegend, String[] colTags) throws Exception {

        // X needs at least one row, and every row is read with X[0]'s length. A 1×1 table is
        // rejected, because it has no axis to decompose.
        int nrow = X.length;
        int ncol = X[0].length;

        if (nrow * ncol == 1) {
            throw new Exception("(the number of column expr) * ( number of row expr)" +
                    " must greater than 2.!");
        }

        // find T = sum(X)
        double T = 0;
        for (int i = 0; i < nrow; i++) {
            for (int j = 0; j < ncol; j++) {
                T += X[i][j];
            }
        }

        // find wrow = sum(X[i,]) and wcol = sum(X[,j])
        double[] wrow = new double[nrow];
        double[] wcol = new double[ncol];
        for (int i = 0; i < nrow; i++) {
            double s = 0.0;
            for (int j = 0; j < ncol; j++) {
                s += X[i][j];
            }
            wrow[i] = s;
        }
        for (int j = 0; j < ncol; j++) {
            double s = 0.0;
            for (int i = 0; i < nrow; i++) {
                s += X[i][j];
            }
            wcol[j] = s;
        }

        //find P = X / T
        double[][] P = new double[nrow][ncol];
        // P holds cell proportions that add to 1. If T is 0, every entry becomes 0/0 = NaN.
        for (int i = 0; i < nrow; i++) {
            for (int j = 0; j < ncol; j++) {
                P[i][j] = X[i][j] / T;
            }
        }

        //find row and column marginals Pr and Pc of P
        double[] Pr = new double[nrow];
        double[] Pc = new double[ncol];
        for (int i = 0; i < nrow; i++) {
            double s = 0.0;
            for (int j = 0; j < ncol; j++) {
                s += P[i][j];
            }
            Pr[i] = s;
        }
        for (int j = 0; j < ncol; j++) {
            double s = 0.0;
            for (int i = 0; i < nrow; i++) {
                s += P[i][j];
            }
            Pc[j] = s;
        }

        //find Z
        double[][] Z = new double[nrow][ncol];
        for (int i = 0; i < nrow; i++) {
            for (int j = 0; j < ncol; j++) {
                // Z is the standardized residual (observed minus expected) / sqrt(expected). A row
                // or column with total 0 makes t 0 and the entry NaN. Example: X=[[10,0],[0,10]]
                // gives T=20 and Pr=Pc=[0.5,0.5], so t=0.25, Z[0][0]=(0.5−0.25)/0.5=0.5 and
                // Z[0][1]=−0.5.
                double t = Pr[i] * Pc[j];
                Z[i][j] = (P[i][j] - t) / Math.sqrt(t);
            }
        }

        // find chi2
        double chi2 = 0.0;
        for (int i = 0; i < nrow; i++) {
            for (int j = 0; j < ncol; j++) {
                chi2 += Z[i][j] * Z[i][j];
            }
        }
        // Pearson's chi-square statistic, T times the sum of Z². In the 2×2 example each Z² is
        // 0.25, so the sum is 1 and chi2 is 20.
        chi2 = T * chi2;

        // singular value decomposition of Z
        JMatrix[] ed = JMatrixFunc.svd(new JMatrix(Z));

        //find p = min(nrow, ncol)
        int p = Math.min(nrow, ncol);

        //find Mr[i,j] = (ed.U[i,j] * ed.S[j]) / sqrt(Pr[i])
        JMatrix Mr = ed[0].times(ed[1]);
        for (int i = 0; i < nrow; i++) {
            double t = Math.sqrt(Pr[i]);
            for (int j = 0; j < p; j++) {
                Mr.set(i, j, Mr.get(i, j) / t);
            }
        }

        //find Mc[i,j] = (ed.V[i,j] * ed.S[j]) / sqrt(Pc[i])
        JMatrix Mc = ed[2].times(ed[1]);
        for (int i = 0; i < ncol; i++) {
            double t = Math.sqrt(Pc[i]);
            for (int j = 0; j < p; j++) {
                Mc.set(i, j, Mc.get(i, j) / t);
            }
        }

        // Copy result
        CorrespondenceAnalysis ca = new CorrespondenceAnalysis();
        ca.nrow = nrow;
        ca.ncol = ncol;

        ca.rowLegend = rowLegend;
        ca.colLegend = colLegend;

        ca.rowTags = new String[nrow];
        // rowTags and colTags must hold at least nrow and ncol labels; only that many are copied.
        System.arraycopy(rowTags, 0, ca.rowTags, 0, nrow);
        ca.colTags = new String[ncol];
        System.arraycopy(colTags, 0, ca.colTags, 0, ncol);

        ca.rowPos = new double[nrow][2];
        if (Mr.getColumnDimension() > 1) {
            for (int i = 0; i < nrow; i++) {
                ca.rowPos[i][0] = Mr.get(i, 0);
                ca.rowPos[i][1] = Mr.get(i, 1);
            }
        } else {
            for (int i = 0; i < nrow; i++) {
                ca.rowPos[i][0] = Mr.get(i, 0);
                ca.rowPos[i][1] = 0.0;
            }
        }

        ca.colPos = new double[ncol][2];
        // Mr's column count also decides whether colPos gets a second axis.
        if (Mr.getColumnDimension() > 1) {
            for (int i = 0; i < ncol; i++) {
                ca.colPos[i][0] = Mc.get(i, 0);
                ca.colPos[i][1] = Mc.get(i, 1);
            }
        } else {
            for (int i = 0; i < ncol; i++) {
                ca.colPos[i][0] = Mc.get(i, 0);
                ca.colPos[i][1] = 0.0;
            }
        }

        ca.sv = new double[2];
        ca.sv[0] = ed[1].get(0, 0);
        if (Mr.getColumnDimension() > 1) {
            ca.sv[1] = ed[1].get(1, 1);
        } else {
            ca.sv[1] = 0.0;
        }

        ca.pct = new double[2];
        // In the 2×2 example the singular values are 1 and 0, so pct is 20·1/20 = 1 and 0: the
        // first axis holds all the inertia.
        ca.pct[0] = T * ca.sv[0] * ca.sv[0] / chi2;
        ca.pct[1] = T * ca.sv[1] * ca.sv[1] / chi2;

        return ca;
    }

    @Override
    public JFreeChart toChart() throws Exception {
        //绘图
        XCategoryDataset[] jFShowData = new XCategoryDataset[2];
        // Two datasets, rows then columns, each with two blank series names, are drawn on one
        // scatter chart with the legends as the group titles.
        jFShowData[0] = new XCategoryDataset(rowTags, new String[]{"", ""}, rowPos);
        jFShowData[1] = new XCategoryDataset(colTags, new String[]{"", ""}, colPos);
        return JFChart.CreateMultiScatterChart(jFShowData,
                new String[]{rowLegend, colLegend});
    }

    public static String[] getExprs(SummaryResultTable srt, String colName) throws Exception {
        // Defaults: no display form (isShow false) and date values merged to the second (isCombin
        // true).
        return getExprs(srt, colName, false);
    }

    public static String[] getExprs(SummaryResultTable srt, String colName, boolean isShow)
            throws Exception {
        return getExprs(srt, colName, isShow, true);
    }

    public static String[] getExprs(SummaryResultTable srt, String colName, boolean isShow,
            boolean isCombin) throws Exception {
        // The column needs frequency data, a non-zero count and a non-empty frequency map;
        // otherwise an exception is thrown.
        if (!srt.col(colName).hasFreq()) {
            throw new Exception(colName + " distinct values num larger than 10000!");
        }
        if (srt.col(colName).count == 0) {
            throw new Exception(colName + " count equal with zero!");
        }
        TreeMap<Object, Long> map = srt.col(colName).getFrequencyMap();
        if (map == null || map.size() == 0) {
            throw new Exception("srt has not freq!");
        } else {
            String[] exprs = new String[map.size()];
            if (srt.col(colName).dataType == String.class) {
                Object[] keys = map.keySet().toArray();
                for (int i = 0; i < keys.length; i++) {
                    // String values are quoted and escaped. For example, colName c with value
                    // O'Brien gives c='O\'Brien'.
                    exprs[i] = colName + "=" + quoteLiteral(String.valueOf(keys[i]));
                }
            } else if (srt.col(colName).dataType == Date.class) {
                if (isCombin) {
                    // Keys are cut to whole seconds and de-duplicated, and the array is resized to
                    // the distinct count. Values .100 and .900 of the same second become one
                    // expression. Sorting the fixed-width strings puts them in time order for
                    // four-digit years.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Object[] keys = map.keySet().toArray();
                    HashSet<String> combinset = new HashSet<String>();
                    for (int i = 0; i < keys.length; i++) {
                        combinset.add(formatter.format(keys[i]));
                    }
                    String[] datelist = combinset.toArray(new String[0]);
                    Arrays.sort(datelist);

                    exprs = new String[datelist.length];
                    for (int i = 0; i < datelist.length; i++) {
                        if (isShow) {
                            exprs[i] = colName + "=" + "'" + datelist[i] + "'";
                        } else {
                            // Matches any time less than one second away from the listed second,
                            // so values with milliseconds still match.
                            exprs[i] =
                                    "abs(datediff(" + colName + ", '" + datelist[i] + "', 'ss')) < 1";
                        }
                    }
                } else {
                    // Keys are formatted to the millisecond, and an entry is written only when
                    // isShow is true.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                    Object[] keys = map.keySet().toArray();
                    for (int i = 0; i < keys.length; i++) {
                        if (isShow) {
                            exprs[i] = colName + "=" + "'" + formatter.format(keys[i]) + "'";
                        }
                    }
                }
            } else {
                Object[] keys = map.keySet().toArray();
                for (int i = 0; i < keys.length; i++) {
                    // Numbers and other types are written unquoted using String.valueOf.
                    exprs[i] = colName + "=" + String.valueOf(keys[i]);
                }
            }
            return exprs;
        }
    }

    private static String quoteLiteral(String value) {
        // Backslashes are escaped before quotes. Doing quotes first would double the backslash
        // just added before each quote. Example: a\b'c becomes 'a\\b\'c'.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * 根据列名返回自己取的值
     *
     * @param srt：上一次统计的srt类
     * @param colName：要取值的列名
     * @return 返回相应的key
     */
    public static String[] getKeys(SummaryResultTable srt, String colName) throws Exception {

        // Same checks as getExprs; the result has one label per frequency-map key, in key order.
        if (!srt.col(colName).hasFreq()) {
            throw new Exception(colName + " distinct values num larger than 10000!");
        }
        if (srt.col(colName).count == 0) {
            throw new Exception(colName + " count equal with zero!");
        }
        TreeMap<Object, Long> map = srt.col(colName).getFrequencyMap();
        if (map == null || map.size() == 0) {
            throw new Exception("srt has not freq!");
        } else {
            String[] exprs = new String[map.size()];
            if (srt.col(colName).dataType == String.class) {
                Object[] keys = map.keySet().toArray();
                for (int i = 0; i < keys.length; i++) {
                    exprs[i] = String.valueOf(keys[i]);
                }
            } else if (srt.col(colName).dataType == Date.class) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
                Object[] keys = map.keySet().toArray();
                for (int i = 0; i < keys.length; i++) {
                    exprs[i] = formatter.format(keys[i]);
                }
            } else if (srt.col(colName).dataType == Boolean.class) {
                Object[] keys = map.keySet().toArray();
                for (int i = 0; i < keys.length; i++) {
                    String tmp = String.valueOf(keys[i]);
                    // Any boolean key other than "true" becomes "0".
                    if (tmp.equals("true")) {
                        tmp = "1";
                    } else {
                        tmp = "0";
                    }
                    exprs[i] = tmp;
                }
            } else {
                Object[] keys = map.keySet().toArray();
                for (int i = 0; i < keys.length; i++) {
                    exprs[i] = String.valueOf(keys[i]);
                }
            }
            return exprs;
        }
    }

    public String toJson() {
        // Serializes the instance's fields with the shared Gson instance.
        return XLibConstant.GSON.toJson(this);
    }

    /**
     * Prints the two singular values with their shares, then one line per row label and one per
     * column label with both coordinates. calc must have filled the fields first.
     */
    public String __repr__() {
        CharArrayWriter cw = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(cw, true);

        pw.println(" \t sv \t\t\t percentile");
        pw.println("1\t" + sv[0] + "\t" + pct[0]);
        pw.println("2\t" + sv[1] + "\t" + pct[1]);
        pw.println();

        pw.println("[ " + rowLegend + " ]");
        for (int i = 0; i < nrow; i++) {
            pw.println(rowTags[i] + "\t" + rowPos[i][0] + "\t" + rowPos[i][1]);
        }
        pw.println();

        pw.println("[ " + colLegend + " ]");
        for (int i = 0; i < ncol; i++) {
            pw.println(colTags[i] + "\t" + colPos[i][0] + "\t" + colPos[i][1]);
        }

        return cw.toString();
    }

    @Override
    public String getTitle() {
        return "Correspondence Analysis";
    }

}

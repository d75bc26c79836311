/*
 * Runs a multiple correspondence analysis over the category expressions of a table and keeps a
 * two-dimensional position for each category level. The table-based calc overloads join all
 * per-category expressions into one list, cross-tabulate that list against itself, and pass the
 * square count matrix to calc(double[][], ...), which does the numeric work. The
 * SummaryResultTable overloads first expand a category given as a single column name into level
 * expressions. The numeric calc fills sv, pct and tagsPos, which toChart, toJson and __repr__ then
 * read, so those three need a result of calc.
 */
package com.aliyun.odps.xlib.statistics.analysis;

import com.aliyun.odps.xlib.common.chart.ChartDrawable;
import com.aliyun.odps.xlib.common.chart.JFChart;
import com.aliyun.odps.xlib.common.chart.XCategoryDataset;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.statistics.CrossTabulation;
import com.aliyun.odps.xlib.statistics.OrderStat;
import com.aliyun.odps.xlib.statistics.Summary;
import com.aliyun.odps.xlib.statistics.SummaryResultTable;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.aliyun.odps.xlib.util.jama.JMatrix;
import com.aliyun.odps.xlib.util.jama.JMatrixFunc;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.jfree.chart.JFreeChart;

/**
 * 多重对应分析(简称MCA)
 */
public class MultiCorrespondenceAnalysis implements ChartDrawable {

    /**
     * Side length of the square count table, which is the total number of level expressions over
     * all categories.
     */
    public int nitems;
    // information when there is multiple category factors
    public double[] sv;      // 奇异值
    /**
     * Share of the total inertia carried by each of the first two dimensions, as T * sv^2 / chi2.
     */
    public double[] pct;     // 各维奇异值贡献
    public String[] legends;
    public String[][] tags;      // 标签
    /**
     * Indexed by category, then by level within it, then 0 for x and 1 for y.
     */
    public double[][][] tagsPos; // 向量坐标(s,x,y)

    /**
     * 计算
     * 
     * @param partitionList
     *            分区表达式集合
     * @param legends
     *            类别名称集合
     * @param tags
     *            类中标签名称集合
     * @param tagExprs
     *            类中标签表达式集合
     */
    public static MultiCorrespondenceAnalysis calc(String tableName,
            String[] partitionList, String[] legends, String[][] tags,
            String[][] tagExprs) throws Exception {
        // Joins the expressions of all categories in order; for {{a,b},{c,d,e}} rowExpr becomes
        // [a,b,c,d,e], so the second category owns rows 2 to 4.
        int len = 0;
        for (int i = 0; i < tagExprs.length; i++) {
            len += tagExprs[i].length;
        }
        String[] rowExpr = new String[len];
        for (int i = 0, k = 0; i < tagExprs.length; i++) {
            for (int j = 0; j < tagExprs[i].length; j++, k++) {
                rowExpr[k] = tagExprs[i][j];
            }
        }

        // Building cross tabulation table
        CrossTabulation crossTabulation = CrossTabulation.calc(tableName,
                partitionList, rowExpr, rowExpr);

        // Copies the counts into a plain array, since the numeric calc works on a square double
        // matrix indexed the same way as rowExpr.
        double[][] X = new double[rowExpr.length][rowExpr.length];
        for (int i = 0; i < rowExpr.length; i++) {
            for (int j = 0; j < rowExpr.length; j++) {
                X[i][j] = crossTabulation.counts[i][j];
            }
        }
        return calc(X, legends, tags);
    }

    /**
     * 计算
     * 
     * @param jel
     *            作业事件监听器
     * @param partitionList
     *            分区表达式集合
     * @param legends
     *            类别名称集合
     * @param tags
     *            类中标签名称集合
     * @param tagExprs
     *            类中标签表达式集合
     */
    public static MultiCorrespondenceAnalysis calc(String tableName,
            String[] partitionList, String[] legends, String[][] tags,
            String[][] tagExprs, JobEventListener jel) throws Exception {
        int len = 0;
        for (int i = 0; i < tagExprs.length; i++) {
            len += tagExprs[i].length;
        }
        String[] rowExpr = new String[len];
        for (int i = 0, k = 0; i < tagExprs.length; i++) {
            for (int j = 0; j < tagExprs[i].length; j++, k++) {
                rowExpr[k] = tagExprs[i][j];
            }
        }

        // Building cross tabulation table
        CrossTabulation crossTabulation = CrossTabulation.calc(tableName,
                partitionList, rowExpr, rowExpr, jel);
        double[][] X = new double[rowExpr.length][rowExpr.length];
        for (int i = 0; i < rowExpr.length; i++) {
            for (int j = 0; j < rowExpr.length; j++) {
                X[i][j] = crossTabulation.counts[i][j];
            }
        }

        return calc(X, legends, tags);
    }

    /**
     * 计算
     * 
     * @param srt
     *            数据统计表
     * @param partitionList
     *            分区表达式集合
     * @param legends
     *            类别名称集合
     * @param tags
     *            类中标签名称集合
     * @param tagExprs
     *            类中标签表达式集合
     */
    public static MultiCorrespondenceAnalysis calc(SummaryResultTable srt,
            String tableName, String[] partitionList, String[] legends,
            String[][] tags, String[][] tagExprs, JobEventListener jel)
            throws Exception {
        // Only a category given as one expression that names a column of the table is expanded;
        // the others are used as they are.
        XTable xt = new XTable(tableName);
        String tmpSrtTableName = null;
        for (int i = 0; i < tagExprs.length; i++) {
            if (tagExprs[i].length == 1) {
                if (OrderStat.findIndexFromName(xt, tagExprs[i][0]) >= 0) {
                    // The summary is computed at most once and only when some category needs
                    // expanding and the caller passed no summary; it is written to a temporary
                    // table.
                    if (srt == null) {
                        tmpSrtTableName = XLibSession.getTempTableName();
                        srt = Summary.calc(tableName, partitionList, null,
                                tmpSrtTableName, null);
                    }
                    // The caller's tagExprs and tags arrays are changed in place, so each expanded
                    // category is labelled by its own level expressions.
                    tagExprs[i] = getExprs(srt, new String[] { tagExprs[i][0] });
                    tags[i] = tagExprs[i];
                }
            }
        }
        // The temporary summary table is dropped before the cross tabulation runs, because the
        // level expressions have already been read from srt.
        if (tmpSrtTableName != null) {
            OdpsTable.dropTempTable(tmpSrtTableName);
        }

        return calc(tableName, partitionList, legends, tags, tagExprs, jel);
    }

    /**
     * 计算
     * 
     * @param srt
     *            数据统计表
     * @param partitionList
     *            分区表达式集合
     * @param legends
     *            类别名称集合
     * @param tags
     *            类中标签名称集合
     * @param tagExprs
     *            类中标签表达式集合
     */
    public static MultiCorrespondenceAnalysis calc(SummaryResultTable srt,
            String tableName, String[] partitionList, String[] legends,
            String[][] tags, String[][] tagExprs) throws Exception {
        return calc(srt, tableName, partitionList, legends, tags, tagExprs,
                null);
    }

    /**
     * 计算
     * 
     * @param srt
     *            数据统计表
     * @param partitionList
     *            分区表达式集合
     * @param legends
     *            类别名称集合
     * @param cols
     *            列名集合
     */
    public static MultiCorrespondenceAnalysis calc(SummaryResultTable srt,
            String tableName, String[] partitionList, String[] legends,
            String[] cols) throws Exception {
        // Wraps each column as a one-expression category, so the overload above expands it into
        // levels; tags and tagExprs are passed as the same array.
        String[][] tagExprs = new String[cols.length][1];
        for (int i = 0; i < cols.length; i++) {
            tagExprs[i][0] = cols[i];
        }
        return calc(srt, tableName, partitionList, legends, tagExprs, tagExprs);
    }

    /**
     * 计算
     * 
     * @param X
     *            列联表
     * @param legends
     *            类别名称集合
     * @param tags
     *            类中标签名称集合
     */
    public static MultiCorrespondenceAnalysis calc(double[][] X,
            String[] legends, String[][] tags) {
        // X must be square with rows and columns in the same order, as the table-based calc
        // overloads build it.
        int nitems = X.length;
        double T = 0;
        for (int i = 0; i < nitems; i++) {
            for (int j = 0; j < nitems; j++)
                T += X[i][j];
        }

        double[] wrow = new double[nitems];
        double[] wcol = new double[nitems];
        double s;
        for (int i = 0; i < nitems; i++) {
            s = 0;
            for (int j = 0; j < nitems; j++)
                s += X[i][j];
            wrow[i] = s;
        }
        for (int j = 0; j < nitems; j++) {
            s = 0;
            for (int i = 0; i < nitems; i++)
                s += X[i][j];
            wcol[j] = s;
        }

        // Turns counts into proportions of the grand total T, so Pr and Pc below are the row and
        // column masses.
        double[][] P = new double[nitems][nitems];
        for (int i = 0; i < nitems; i++)
            for (int j = 0; j < nitems; j++) {
                P[i][j] = X[i][j] / T;
            }

        double[] Pr = new double[nitems];
        double[] Pc = new double[nitems];
        for (int i = 0; i < nitems; i++) {
            s = 0;
            for (int j = 0; j < nitems; j++)
                s += P[i][j];
            Pr[i] = s;
        }
        for (int j = 0; j < nitems; j++) {
            s = 0;
            for (int i = 0; i < nitems; i++)
                s += P[i][j];
            Pc[j] = s;
        }
        // Standardized residual of each cell from independence, (p_ij - r_i*c_j)/sqrt(r_i*c_j);
        // the sum of their squares is the total inertia.
        double[][] Z = new double[nitems][nitems];
        for (int i = 0; i < nitems; i++)
            for (int j = 0; j < nitems; j++) {
                double t = Pr[i] * Pc[j];
                Z[i][j] = (P[i][j] - t) / Math.sqrt(t);
            }

        // Multiplying the total inertia by T gives Pearson's chi-square statistic for the table.
        double chi2 = 0;
        for (int i = 0; i < nitems; i++)
            for (int j = 0; j < nitems; j++) {
                chi2 += Z[i][j] * Z[i][j];
            }
        chi2 = chi2 * T;

        // The product of the first two matrices returned by svd, each row divided by the square
        // root of its row mass, gives the coordinates of each level; the diagonal of the second
        // matrix is read as the singular values.
        JMatrix ed[] = JMatrixFunc.svd(new JMatrix(Z));
        int p = nitems;
        JMatrix Mr = ed[0].times(ed[1]);
        for (int i = 0; i < nitems; i++) {
            double t = Math.sqrt(Pr[i]);
            for (int j = 0; j < p; j++) {
                Mr.set(i, j, Mr.get(i, j) / t);
            }
        }

        MultiCorrespondenceAnalysis mca = new MultiCorrespondenceAnalysis();
        mca.nitems = nitems;
        mca.tags = new String[tags.length][];
        for (int i = 0; i < tags.length; i++) {
            mca.tags[i] = new String[tags[i].length];
            System.arraycopy(tags[i], 0, mca.tags[i], 0, tags[i].length);
        }
        mca.legends = new String[legends.length];
        System.arraycopy(legends, 0, mca.legends, 0, legends.length);
        mca.tagsPos = new double[legends.length][][];
        // s0 walks the rows of Mr in the flattened order, so the level counts in tags must add up
        // to nitems and match tagExprs category by category.
        for (int k = 0, s0 = 0; k < legends.length; k++) {
            mca.tagsPos[k] = new double[tags[k].length][2];
            for (int i = 0; i < tags[k].length; i++) {
                // With only one dimension available, every level is placed on the x axis with y
                // set to 0.
                if (Mr.getColumnDimension() > 1) {
                    mca.tagsPos[k][i][0] = Mr.get(s0, 0);
                    mca.tagsPos[k][i][1] = Mr.get(s0, 1);
                } else {
                    mca.tagsPos[k][i][0] = Mr.get(s0, 0);
                    mca.tagsPos[k][i][1] = 0;
                }
                s0++;
            }
        }

        mca.sv = new double[2];
        mca.sv[0] = ed[1].get(0, 0);
        if (Mr.getColumnDimension() > 1) {
            mca.sv[1] = ed[1].get(1, 1);
        } else {
            mca.sv[1] = 0;
        }

        // For example, with T = 100 and chi2 = 50 the total inertia is 0.5; a first singular value
        // of 0.6 gives 100 * 0.36 / 50 = 0.72.
        mca.pct = new double[2];
        mca.pct[0] = T * mca.sv[0] * mca.sv[0] / chi2;
        mca.pct[1] = T * mca.sv[1] * mca.sv[1] / chi2;

        return mca;
    }

    @Override
    public JFreeChart toChart() throws Exception {
        // Each category becomes one dataset of its level names and their (x, y) positions, and the
        // legends name the series of the scatter chart.
        XCategoryDataset[] jFShowData = new XCategoryDataset[legends.length];
        for (int i = 0; i < legends.length; i++) {
            jFShowData[i] = new XCategoryDataset(tags[i], new String[] { "", "" },
                    tagsPos[i]);
        }
        return JFChart.CreateMultiScatterChart(jFShowData, legends);
    }

    private static String[] getExprs(SummaryResultTable srt, String[] cols)
            throws Exception {
        // Joins the level expressions of each column, in column order, into one array.
        ArrayList<String> array = new ArrayList<String>();
        for (int j = 0; j < cols.length; j++) {
            String[] tmp = CorrespondenceAnalysis.getExprs(srt, cols[j]);
            for (int i = 0; i < tmp.length; i++) {
                array.add(tmp[i]);
            }
        }
        String[] exprs = new String[array.size()];
        array.toArray(exprs);
        return exprs;
    }

    /**
     * Serializes the public result fields with the shared Gson instance.
     */
    public String toJson() {
        return XLibConstant.GSON.toJson(this);
    }

    /**
     * Lists the two singular values with their shares, then each level as legend.tag followed by
     * its x and y; the PrintWriter flushes on each println, so cw holds all text at the end.
     */
    public String __repr__() {
        CharArrayWriter cw = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(cw, true);

        pw.println(" \t sv \t\t\t percentile");
        pw.println("1\t" + sv[0] + "\t" + pct[0]);
        pw.println("2\t" + sv[1] + "\t" + pct[1]);

        pw.println();
        pw.println("Items:");
        for (int k = 0; k < legends.length; k++) {
            for (int i = 0; i < tags[k].length; i++) {
                pw.println(legends[k] + "." + tags[k][i] + "\t"
                        + tagsPos[k][i][0] + "\t" + tagsPos[k][i][1]);
            }
        }

        return cw.toString();
    }

    @Override
    public String getTitle() {
        return "MultiCorrespondence Analysis";
    }
}

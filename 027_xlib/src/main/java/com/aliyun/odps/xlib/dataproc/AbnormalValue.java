/*
 * Finds outliers in numeric columns of a table, either by z-score or by percentile rank, and
 * writes a copy of the table with those outliers replaced. The public overloads all lead to two
 * array-based methods. Each one checks its per-column arrays and builds a temporary table in which
 * outliers are set to null. On that table, updateReplaceValues resolves replace values based on
 * statistics (min, max, mean, median, mode). Then one CASE expression per checked column goes to
 * Transformation. zScore also works on its own: it adds z-score columns built from a summary's
 * mean and standard deviation.
 */
package com.aliyun.odps.xlib.dataproc;

import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.probabilistic.IDF;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.statistics.OrderStat;
import com.aliyun.odps.xlib.statistics.Percentile;
import com.aliyun.odps.xlib.statistics.Summary;
import com.aliyun.odps.xlib.statistics.SummaryResultCol;
import com.aliyun.odps.xlib.statistics.SummaryResultTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Abnormal value calculation class.
 */
public class AbnormalValue {

    /**
     * Maps a column's Java class to its slot among the first five columns of the temporary table
     * that getModeBySql creates: Double 0, Long 1, Boolean 2, Date 3, String 4. Any other class
     * throws, so a column of another type makes the whole mode query fail before any SQL runs.
     */
    private static int getTypeIndex(final Class c) throws Exception {
        int colIndex;
        if (c == Double.class) {
            colIndex = 0;
        } else if (c == Long.class) {
            colIndex = 1;
        } else if (c == Boolean.class) {
            colIndex = 2;
        } else if (c == Date.class) {
            colIndex = 3;
        } else if (c == String.class) {
            colIndex = 4;
        } else {
            throw new Exception("Unsupport class.");
        }
        return colIndex;
    }

    /**
     * Finds the most frequent non-null value of each named column by running one grouping INSERT
     * per column into a shared temporary table, then reading that table back. The temporary table
     * has one value column per supported type, plus a count and the source column name. So rows
     * from columns of different types can share it, and each row carries the value in the slot
     * that matches its type. The result array is aligned with colNames.
     */
    private static Object[] getModeBySql(String tableName,
                                         String[] colNames) throws Exception {
        String tmpTableName = XLibSession.getTempTableName();
        String[] tmpColNames = new String[]{"double_col", "bigint_col", "boolean_col", "datetime_col",
                "string_col", "count__xasfjjci_xlib", "col_name"};
        Class[] tmpColTypes = new Class[]{Double.class, Long.class, Boolean.class, Date.class,
                String.class, Long.class, String.class};
        // Created once, before any statement runs, because every per-column INSERT below writes
        // into this same table.
        OdpsTable.create(tmpTableName, tmpColNames, tmpColTypes);

        String[] sqls = new String[colNames.length];
        OdpsTable tableMeta = new OdpsTable(tableName);
        // For a Long column named age, the loop below produces "select null as double_col, age as
        // bigint_col, null as boolean_col, null as datetime_col, null as string_col,
        // count__xasfjjci_xlib, 'age' as col_name", with the grouped subquery after it.
        for (int i = 0; i < colNames.length; i++) {
            Class colClass = tableMeta.getColClassByName(colNames[i]);
            int colIndex = getTypeIndex(colClass);
            StringBuilder sbd = new StringBuilder();
            sbd.append("INSERT INTO TABLE ");
            sbd.append(tmpTableName);
            sbd.append("\n");
            sbd.append("select ");

            // Only the first five temporary columns are value slots. The count and col_name are
            // appended after the loop, which is why it stops at 5 and not at tmpColNames.length.
            for (int j = 0; j < 5; j++) {
                if (j == colIndex) {
                    sbd.append(colNames[i]);
                    sbd.append(" as ");
                    sbd.append(tmpColNames[j]);
                } else {
                    sbd.append("null as ");
                    sbd.append(tmpColNames[j]);
                }
                sbd.append(", ");
            }
            sbd.append("count__xasfjjci_xlib, '");
            sbd.append(colNames[i]);
            sbd.append("' as col_name\n");

            sbd.append("from \n");
            sbd.append("(SELECT ");
            sbd.append(colNames[i]);
            sbd.append(", ");
            sbd.append("COUNT(*) as count__xasfjjci_xlib");
            sbd.append(" from ");
            sbd.append(tableName);
            // The subquery keeps only rows where the column compares equal to itself and is not
            // null, so null values never count toward the mode.
            sbd.append(" WHERE ");
            sbd.append(colNames[i]);
            sbd.append(" = ");
            sbd.append(colNames[i]);
            sbd.append(" AND ");
            sbd.append(colNames[i]);
            sbd.append(" is not null\n");
            sbd.append(" GROUP BY ");
            sbd.append(colNames[i]);
            sbd.append(") a\n");
            // Sorting the groups by count in descending order and keeping one row leaves a single
            // row per column: the value with the highest count.
            sbd.append("order by count__xasfjjci_xlib desc limit 1");

            sqls[i] = sbd.toString();
        }

        // Every statement appends to the same temporary table, so the order in which the pool
        // finishes them does not matter. Rows are matched back by col_name, not by position.
        SQLExecutor.execSQLMultiThreadUsingPool(sqls);
        OdpsTableInputStream inputStream = new OdpsTableInputStream(tmpTableName);
        ArrayList record = inputStream.getRecordTemplate();
        Object[] ret = new Object[colNames.length];
        Set<Integer> tmpSet = new HashSet<Integer>();
        while (inputStream.read(record)) {
            // Slot 6 is col_name. It is the only link from a row back to its position in colNames
            // and ret.
            String colName = (String) record.get(6);
            if (colName == null || colName.isEmpty()) {
                throw new Exception("Get column name error.");
            }
            int index = Arrays.asList(colNames).indexOf(colName);
            tmpSet.add(index);
            // The value is read from the slot that matches the column's type. This mirrors the
            // slot the INSERT wrote into, for example slot 1 for a Long column.
            ret[index] = record.get(getTypeIndex(tableMeta.getColClassByName(colName)));
        }
        // A column whose values are all null or excluded produces no row, so fewer distinct
        // indices than columns means at least one column has no mode.
        if (tmpSet.size() != colNames.length) {
            throw new Exception("Some columns are all illegal value.");
        }

        OdpsTable.dropTempTable(tmpTableName);
        return ret;
    }

    /**
     * Returns one mode per name in colNames, aligned by position. A column whose summary carries a
     * frequency list takes its mode from the summary. The other columns are gathered and resolved
     * together in a single getModeBySql batch, so the SQL path runs at most once per call.
     */
    private static Object[] getModes(String tableName,
                                     SummaryResultTable srt, String[] colNames) throws Exception {
        Object[] ret = new Object[colNames.length];
        ArrayList<String> nonFeqColNamesList = new ArrayList<String>();
        for (int i = 0; i < colNames.length; i++) {
            // A null frequency list means the summary did not keep value counts for this column,
            // so its mode cannot be read from srt.
            ArrayList<Map.Entry<java.lang.Object, java.lang.Long>> feq = srt.col(colNames[i]).getFrequencyOrderByCount();
            if (feq == null) {
                nonFeqColNamesList.add(colNames[i]);
            } else {
                ret[i] = srt.col(colNames[i]).getMode();
            }
        }
        if (!nonFeqColNamesList.isEmpty()) {
            String[] nonFeqColNames = nonFeqColNamesList.toArray(new String[nonFeqColNamesList.size()]);
            Object[] nonFeqModes = getModeBySql(tableName, nonFeqColNames);
            for (int i = 0; i < nonFeqModes.length; i++) {
                // getModeBySql returns results in the order of nonFeqColNames, so each one is
                // placed back at the position of the same name in the full colNames array.
                int index = Arrays.asList(colNames).indexOf(nonFeqColNames[i]);
                ret[index] = nonFeqModes[i];
            }
        }

        return ret;
    }

    /**
     * <p>
     * 生产一个新列, 该列输出为zScore, 基于输入表calcColNames列的均值与标准差，zScore计算为：
     * <p/>
     * <p>
     * zScore = (entryValue - mean) / standardDeviation
     * <p/>
     * <p>
     * 当标准差等于0时不能应用该公式计算，我们强制指定：当标准差等于0时，所有的zScore值都赋成0。
     * <p/>
     *
     * @param inputTableName         要计算zScore的列所在表名
     * @param inputTablePartitions   要计算zScore的列所在表的分区
     * @param calcColNames           计算zScore的列名
     * @param outTableName           输出结果表名
     * @param outTablePartition      输出结果表分区
     * @param zScoreColNames         计算所得zScore的列在输出表中对应的列名
     * @param keepColNames           在输出表中需要保留的列名
     * @throws Exception 计算引擎步执行异常抛出Exception
     */
    public static void zScore(String inputTableName,
                              String[] inputTablePartitions,
                              String[] calcColNames,
                              String outTableName,
                              String outTablePartition,
                              String[] zScoreColNames,
                              String[] keepColNames
    ) throws Exception {

        // The XTable supplies the table name for the summary and the column types of any kept
        // columns.
        XTable xt = new XTable(inputTableName);

        // Step-1: summary 计算列的均值与方差
        SummaryResultTable srt = Summary.simpleSummary(xt.tableName,
                inputTablePartitions, calcColNames, null);

        // nCalc fixes the size of every per-column array built below; zScoreColNames supplied by
        // the caller are indexed by it too.
        int nCalc = calcColNames.length;

        // Step-2: 构建应用 Transformation zScore函数 所必需的参数
        if (null == zScoreColNames) {
            // Default output names are the input name plus "_zscore", for example price becomes
            // price_zscore.
            zScoreColNames = new String[nCalc];
            for (int i = 0; i < nCalc; i++) {
                zScoreColNames[i] = calcColNames[i] + "_zscore";
            }
        }

        // zScore类型都是DOUBLE
        Class[] zScoreColTypes = new Class[nCalc];
        for (int i = 0; i < nCalc; i++) {
            zScoreColTypes[i] = Double.class;
        }

        // zscore表达式计算
        // (x - mean) / std
        String[] zScoreColExprs = new String[nCalc];
        for (int i = 0; i < nCalc; i++) {
            SummaryResultCol src = srt.col(calcColNames[i]);
            // A standard deviation of 0 would divide by zero, so the whole column maps to the
            // constant expression "0". With symmetric bounds around zero, such a column never
            // produces an outlier downstream.
            if (0 == src.standardDeviation) {
                zScoreColExprs[i] = "0";
            } else {
                // The mean and standard deviation are put into the SQL as literal text. For
                // example, mean 10.0 and standard deviation 2.0 give "(price-10.0)/2.0", so a
                // value of 14 gets a z-score of 2.0.
                zScoreColExprs[i] = "("
                        + calcColNames[i]
                        + "-"
                        + String.valueOf(src.mean)
                        + ")/"
                        + String.valueOf(src.standardDeviation);
            }
        }

        // 构造Transformation参数的第6,7,8参数: outColNames, outColTypes, outColExprs
        String[] outColNames = zScoreColNames;
        Class[] outColTypes = zScoreColTypes;
        String[] outColExprs = zScoreColExprs;

        // 如果有要保持的列名, 这里需要做相应地修改
        if (null != keepColNames && keepColNames.length > 0) {
            // Kept columns come first in the output and the z-score columns follow. Each kept
            // column passes through unchanged, with its type taken from the input table.
            int nKeep = keepColNames.length;
            outColNames = new String[nKeep + nCalc];
            outColTypes = new Class[nKeep + nCalc];
            outColExprs = new String[nKeep + nCalc];
            for (int i = 0; i < nKeep; i++) {
                outColNames[i] = keepColNames[i];
                outColTypes[i] = xt.getColTypes()[xt.findIndexFromName(keepColNames[i])];
                outColExprs[i] = keepColNames[i];
            }
            for (int i = 0; i < nCalc; i++) {
                outColNames[nKeep + i] = zScoreColNames[i];
                outColTypes[nKeep + i] = zScoreColTypes[i];
                outColExprs[nKeep + i] = zScoreColExprs[i];
            }
        }

        // Step-3: 计算transform zscore
        Transformation.transform(
                "zscore",
                inputTableName,
                inputTablePartitions,
                outTableName,
                outTablePartition,
                outColNames,
                outColTypes,
                outColExprs,
                null);
    }

    /**
     * Fills in valUserDefine of each low and high replace value whose type names a statistic,
     * using statistics computed on toNULLTable. On that table, outliers are already null, so they
     * do not skew the replacement. The column lists group the columns by the statistic they need,
     * so each kind of statistic is computed at most once for all columns together.
     */
    private static void updateReplaceValues(String toNULLTable,
                                            String[] calcColNames,
                                            Class[] colTypes,
                                            AbnormalReplaceValue[] lowReplaceValues,
                                            AbnormalReplaceValue[] highReplaceValues) throws Exception {
        // A column appears in each list whose statistic its low or high replace type asks for, so
        // one column can be in several lists.
        ArrayList<String> meanCols = new ArrayList<String>();
        ArrayList<String> medianCols = new ArrayList<String>();
        ArrayList<String> modeCols = new ArrayList<String>();
        ArrayList<String> minMaxCols = new ArrayList<String>();

        for (int i = 0; i < calcColNames.length; i++) {
            if (AbnormalReplaceValue.ReplaceType.MEAN == lowReplaceValues[i].type ||
                    AbnormalReplaceValue.ReplaceType.MEAN == highReplaceValues[i].type) {
                meanCols.add(calcColNames[i]);
            }

            if (AbnormalReplaceValue.ReplaceType.MEDIAN == lowReplaceValues[i].type ||
                    AbnormalReplaceValue.ReplaceType.MEDIAN == highReplaceValues[i].type) {
                medianCols.add(calcColNames[i]);
            }

            if (AbnormalReplaceValue.ReplaceType.MODE == lowReplaceValues[i].type ||
                    AbnormalReplaceValue.ReplaceType.MODE == highReplaceValues[i].type) {
                modeCols.add(calcColNames[i]);
            }

            if (AbnormalReplaceValue.ReplaceType.MAX == lowReplaceValues[i].type ||
                    AbnormalReplaceValue.ReplaceType.MAX == highReplaceValues[i].type ||
                    AbnormalReplaceValue.ReplaceType.MIN == lowReplaceValues[i].type ||
                    AbnormalReplaceValue.ReplaceType.MIN == highReplaceValues[i].type) {
                minMaxCols.add(calcColNames[i]);
            }
        }

        // The mean, median and mode branches below also fill in min and max, so columns covered by
        // them are dropped from the min/max list to avoid a second lookup.
        minMaxCols.removeAll(meanCols);
        minMaxCols.removeAll(medianCols);
        minMaxCols.removeAll(modeCols);
        // The mode branch also stores the mean, so a column needing both is handled there only.
        meanCols.removeAll(modeCols);

        new XTable(toNULLTable);

        SummaryResultTable srt = null;
        Object[] valMins = new Object[calcColNames.length];
        Object[] valMaxs = new Object[calcColNames.length];
        double[] valMeans = new double[calcColNames.length];
        // NaN marks that no mean was computed for a column. Only columns with a MEAN replace type
        // read this value later.
        Arrays.fill(valMeans, Double.NaN);
        Object[] valMedians = new Object[calcColNames.length];
        Object[] valModes = new Object[calcColNames.length];
        // When any column needs a mode, the full summary is used, and every mode column also takes
        // its mean, min and max from it. Mean-only columns then take their mean, min and max
        // from the same srt.
        if (!modeCols.isEmpty()) {
            srt = Summary.calc(toNULLTable);
            // getModes reads the frequency lists held by this summary, which is why the full
            // Summary.calc result is needed whenever any mode is requested.
            Object[] modeRet = getModes(toNULLTable, srt, modeCols.toArray(new String[modeCols.size()]));
            for (int i = 0; i < modeCols.size(); i++) {
                int index = Arrays.asList(calcColNames).indexOf(modeCols.get(i));
                valModes[index] = modeRet[i];
                valMeans[index] = srt.col(modeCols.get(i)).mean;
                valMins[index] = srt.col(modeCols.get(i)).min;
                valMaxs[index] = srt.col(modeCols.get(i)).max;
            }
        }
        if (!meanCols.isEmpty()) {
            // The summary from the mode branch is reused if it exists, so the table is summarized
            // at most once for the mean, mode and min/max branches.
            if (srt == null) {
                srt = Summary.simpleSummary(toNULLTable, null, null, null);
            }
            for (int i = 0; i < meanCols.size(); i++) {
                int index = Arrays.asList(calcColNames).indexOf(meanCols.get(i));
                valMeans[index] = srt.col(meanCols.get(i)).mean;
                valMins[index] = srt.col(meanCols.get(i)).min;
                valMaxs[index] = srt.col(meanCols.get(i)).max;
            }
        }

        Percentile[] pct = null;
        if (!medianCols.isEmpty()) {
            // The percentile results are indexed like medianCols, so pct[i] belongs to
            // medianCols.get(i). Min and max from this branch overwrite any set earlier for the
            // same column.
            pct = OrderStat.percentile(toNULLTable, null,
                    medianCols.toArray(new String[medianCols.size()]), null);
            for (int i = 0; i < medianCols.size(); i++) {
                int index = Arrays.asList(calcColNames).indexOf(medianCols.get(i));
                valMedians[index] = pct[i].median;
                valMins[index] = pct[i].min;
                valMaxs[index] = pct[i].max;
            }
        }

        // Min/max-only columns need a summary, but only if neither the mode nor the mean branch
        // has already built one.
        if (!minMaxCols.isEmpty() && srt == null) {
            srt = Summary.simpleSummary(toNULLTable, null, null, null);
        }

        if (!minMaxCols.isEmpty()) {
            for (int i = 0; i < minMaxCols.size(); i++) {
                int index = Arrays.asList(calcColNames).indexOf(minMaxCols.get(i));
                valMins[index] = srt.col(minMaxCols.get(i)).min;
                valMaxs[index] = srt.col(minMaxCols.get(i)).max;
            }
        }

        // The low and high replace values of a column are resolved from the same statistics, so a
        // column whose low and high types are both MIN gets the same number twice.
        for (int i = 0; i < calcColNames.length; i++) {
            updateReplaceValue(lowReplaceValues[i], colTypes[i], valMins[i],
                    valMaxs[i], valMeans[i], valMedians[i], valModes[i]);
            updateReplaceValue(highReplaceValues[i], colTypes[i], valMins[i],
                    valMaxs[i], valMeans[i], valMedians[i], valModes[i]);
        }
    }

    /**
     * Copies the statistic that matches replaceValue.type into valUserDefine. Any other type
     * leaves the value the caller supplied as it is.
     */
    private static void updateReplaceValue(AbnormalReplaceValue replaceValue,
                                           Class colType,
                                           Object valMin,
                                           Object valMax,
                                           double valMean,
                                           Object valMedian,
                                           Object valMode) {
        if (AbnormalReplaceValue.ReplaceType.MIN == replaceValue.type) {
            replaceValue.valUserDefine = valMin;
        } else if (AbnormalReplaceValue.ReplaceType.MAX == replaceValue.type) {
            replaceValue.valUserDefine = valMax;
        } else if (AbnormalReplaceValue.ReplaceType.MEDIAN == replaceValue.type) {
            replaceValue.valUserDefine = valMedian;
        } else if (AbnormalReplaceValue.ReplaceType.MEAN == replaceValue.type) {
            // For a Long column the mean is rounded so the replacement fits an integer column, for
            // example 3.5 becomes 4. A Double column keeps the exact mean.
            if (Double.class == colType) {
                replaceValue.valUserDefine = valMean;
            } else {
                replaceValue.valUserDefine = Math.round(valMean);
            }
        } else if (AbnormalReplaceValue.ReplaceType.MODE == replaceValue.type) {
            replaceValue.valUserDefine = valMode;
        }
    }

    /**
     * Upper z-score bound of a two-sided interval. The confidence level is clamped into [0, 1]
     * before the inverse normal is taken. Half of the excluded probability (1 - confidenceLevel)
     * lies in each tail, so the bound is the (1 + level) / 2 quantile. For example, 0.95 gives
     * stdNormal(0.975), about 1.96, so the accepted z-score range is roughly [-1.96, 1.96]. A
     * level of 0 gives stdNormal(0.5), which is 0.
     */
    private static double maxZScore(double confidenceLevel) {
        confidenceLevel = Math.min(1, Math.max(confidenceLevel, 0));
        return IDF.stdNormal(1 - (1 - confidenceLevel) / 2);
    }

    /**
     * Handles a single column with symmetric bounds taken from the confidence level. For example,
     * 0.95 gives roughly -1.96 and 1.96.
     */
    public static void modifyByZScoreS(String inputTableName,
                                       String[] inputTablePartitions,
                                       String calcColName,
                                       String outTableName,
                                       String outTablePartition,
                                       double confidenceLevel,
                                       AbnormalReplaceValue lowReplaceValue,
                                       AbnormalReplaceValue highReplaceValue) throws Exception {
        double maxZScore = maxZScore(confidenceLevel);
        modifyByZScoreS(inputTableName,
                inputTablePartitions,
                calcColName,
                outTableName,
                outTablePartition,
                -maxZScore,
                lowReplaceValue,
                maxZScore,
                highReplaceValue);
    }

    /**
     * Wraps the single column, bounds and replace values into one-element arrays for the
     * array-based modifyByZScore.
     */
    public static void modifyByZScoreS(String inputTableName,
                                       String[] inputTablePartitions,
                                       String calcColName,
                                       String outTableName,
                                       String outTablePartition,
                                       double minZScore,
                                       AbnormalReplaceValue lowReplaceValue,
                                       double maxZScore,
                                       AbnormalReplaceValue highReplaceValue) throws Exception {
        modifyByZScore(inputTableName,
                inputTablePartitions,
                new String[]{calcColName},
                outTableName,
                outTablePartition,
                new double[]{minZScore},
                new AbnormalReplaceValue[]{lowReplaceValue},
                new double[]{maxZScore},
                new AbnormalReplaceValue[]{highReplaceValue});
    }

    /**
     * Applies one confidence level, and so one pair of symmetric bounds, to every listed column.
     */
    public static void modifyByZScore(String inputTableName,
                                      String[] inputTablePartitions,
                                      String[] calcColName,
                                      String outTableName,
                                      String outTablePartition,
                                      double confidenceLevel,
                                      AbnormalReplaceValue lowReplaceValue,
                                      AbnormalReplaceValue highReplaceValue) throws Exception {
        double maxZScore = maxZScore(confidenceLevel);
        modifyByZScore(inputTableName,
                inputTablePartitions,
                calcColName,
                outTableName,
                outTablePartition,
                -maxZScore,
                lowReplaceValue,
                maxZScore,
                highReplaceValue);
    }

    public static void modifyByZScore(String inputTableName,
                                      String[] inputTablePartitions,
                                      String[] calcColName,
                                      String outTableName,
                                      String outTablePartition,
                                      double[] confidenceLevels,
                                      AbnormalReplaceValue[] lowReplaceValue,
                                      AbnormalReplaceValue[] highReplaceValue) throws Exception {
        // Each confidence level gives the thresholds of the column at the same position, so the
        // length check further down needs one level per column.
        if (confidenceLevels == null || confidenceLevels.length == 0) {
            throw new Exception("Confidence level is empty.");
        }

        double[] minZScores = new double[confidenceLevels.length];
        double[] maxZScores = new double[confidenceLevels.length];
        for (int i = 0; i < confidenceLevels.length; i++) {
            // The lower bound of the two-sided interval is the negative of its upper bound.
            double maxZScore = maxZScore(confidenceLevels[i]);
            minZScores[i] = -maxZScore;
            maxZScores[i] = maxZScore;
        }

        // The array lengths are still checked against the column count by the method called here.
        // So passing fewer levels than columns, or null columns for "all columns", fails there
        // unless the lengths match.
        modifyByZScore(inputTableName, inputTablePartitions, calcColName, outTableName,
                outTablePartition, minZScores, lowReplaceValue, maxZScores,
                highReplaceValue);
    }

    /**
     * Uses the same bounds and the same replace-value objects for every column. The column list
     * defaults to all input columns before the arrays are sized, so they always match its length.
     */
    public static void modifyByZScore(String inputTableName,
                                      String[] inputTablePartitions,
                                      String[] calcColNames,
                                      String outTableName,
                                      String outTablePartition,
                                      double minZScore,
                                      AbnormalReplaceValue lowReplaceValue,
                                      double maxZScore,
                                      AbnormalReplaceValue highReplaceValue) throws Exception {
        if (inputTableName == null || inputTableName.isEmpty()) {
            throw new Exception("Input table name is empty.");
        }

        XTable xt = new XTable(inputTableName);
        if (calcColNames == null || calcColNames.length == 0) {
            calcColNames = xt.getColNames();
        }

        double[] minZScores = new double[calcColNames.length];
        double[] maxZScores = new double[calcColNames.length];
        AbnormalReplaceValue[] lowReplaceValues = new AbnormalReplaceValue[calcColNames.length];
        AbnormalReplaceValue[] highReplaceValues = new AbnormalReplaceValue[calcColNames.length];

        Arrays.fill(minZScores, minZScore);
        Arrays.fill(maxZScores, maxZScore);
        // Every position holds the same replace-value instance. The array-based method copies them
        // before filling in statistics, so columns do not overwrite each other's results.
        Arrays.fill(lowReplaceValues, lowReplaceValue);
        Arrays.fill(highReplaceValues, highReplaceValue);

        modifyByZScore(inputTableName, inputTablePartitions, calcColNames,
                outTableName, outTablePartition, minZScores, lowReplaceValues,
                maxZScores, highReplaceValues);
    }

    /**
     * Replaces values whose zscore is below minZScores[i] with lowReplaceValues[i] and values whose
     * zscore is above maxZScores[i] with highReplaceValues[i]. Statistic-based replace values
     * (min, max, mean, median, mode) are computed on the data with those values set to null.
     *
     * @param inputTableName       要进行验证的表的名称
     * @param inputTablePartitions 要进行验证表的分区
     * @param calcColNames         要进行验证的列的名称
     * @param outTableName         将结果输出到这个表
     * @param outTablePartition    将结果输出到此表的分区
     * @param minZScores           每列允许的最小zscore
     * @param lowReplaceValues     小于最小zscore的数经此修正
     * @param maxZScores           每列允许的最大zscore
     * @param highReplaceValues    大于最大zscore的数经此修正
     * @throws Exception
     */
    public static void modifyByZScore(String inputTableName,
                                      String[] inputTablePartitions,
                                      String[] calcColNames,
                                      String outTableName,
                                      String outTablePartition,
                                      double[] minZScores,
                                      AbnormalReplaceValue[] lowReplaceValues,
                                      double[] maxZScores,
                                      AbnormalReplaceValue[] highReplaceValues) throws Exception {

        if (inputTableName == null || inputTableName.isEmpty()) {
            throw new Exception("Input table name is empty.");
        }

        // An empty or null column list means every column of the input table. The type check below
        // then requires all of them to be double or long.
        XTable xt = new XTable(inputTableName);
        if (calcColNames == null || calcColNames.length == 0) {
            calcColNames = xt.getColNames();
        }

        if (outTableName == null || outTableName.isEmpty()) {
            throw new Exception("Output table name is empty.");
        }

        if (minZScores == null || minZScores.length != calcColNames.length) {
            throw new Exception("The length of min zscores is not equal to calculate column names.");
        }

        if (maxZScores == null || maxZScores.length != calcColNames.length) {
            throw new Exception("The length of max zscores is not equal to calculate column names.");
        }

        if (lowReplaceValues == null || lowReplaceValues.length != calcColNames.length) {
            throw new Exception("The length of lowReplaceValues is not equal to calculate column names.");
        }

        if (highReplaceValues == null || highReplaceValues.length != calcColNames.length) {
            throw new Exception("The length of highReplaceValues is not equal to calculate column names.");
        }

        // Only double and long columns are accepted. Any other type aborts before any temporary
        // table is created.
        Class[] colTypes = new Class[calcColNames.length];
        for (int i = 0; i < calcColNames.length; i++) {
            Class colType = xt.getColTypes()[xt.findIndexFromName(calcColNames[i])];
            if (Double.class != colType && Long.class != colType) {
                throw new RuntimeException("Only support double or long type data!");
            }
            colTypes[i] = colType;
        }

        String tempTableName = XLibSession.getTempTableName();

        String[] zScoreColNames = new String[calcColNames.length];
        String[] toNULLExpr = new String[calcColNames.length];
        for (int i = 0; i < calcColNames.length; i++) {
            // The z-score columns are named "<column>__xlib_zscore". With bounds -1.96 and 1.96,
            // column x gets "CASE WHEN x__xlib_zscore < -1.96 THEN null WHEN x__xlib_zscore > 1.96
            // THEN null ELSE x END".
            zScoreColNames[i] = calcColNames[i] + "__xlib_zscore";
            toNULLExpr[i] = "CASE WHEN " + zScoreColNames[i] + " < "
                    + Double.toString(minZScores[i]) + " THEN null" + " WHEN " + zScoreColNames[i] + " > "
                    + Double.toString(maxZScores[i]) + " THEN null" + " ELSE " + calcColNames[i] + " END";
        }

        // Passing every input column as a kept column makes the temporary table hold the full
        // original row next to the z-scores. The final transform can then read only from it.
        zScore(inputTableName, inputTablePartitions, calcColNames, tempTableName, null, zScoreColNames,
                new XTable(inputTableName).getColNames());

        String toNULLTempTableName = XLibSession.getTempTableName();
        // The result holds only the checked columns, with outliers replaced by null. The
        // replacement statistics are computed on it.
        Transformation.transform("zscore_tonull", tempTableName, null, toNULLTempTableName, null,
                calcColNames, colTypes, toNULLExpr, null);

        AbnormalReplaceValue[] lowReplaceValuesTrue = new AbnormalReplaceValue[lowReplaceValues.length];
        AbnormalReplaceValue[] highReplaceValuesTrue = new AbnormalReplaceValue[highReplaceValues.length];
        // The replace values are copied so that computed statistics are written into the copies,
        // not into the caller's objects. Those objects may be shared across columns by the
        // broadcasting overloads.
        for (int i = 0; i < lowReplaceValues.length; i++) {
            AbnormalReplaceValue tmp = new AbnormalReplaceValue(lowReplaceValues[i].type);
            tmp.valUserDefine = lowReplaceValues[i].valUserDefine;
            lowReplaceValuesTrue[i] = tmp;
        }
        for (int i = 0; i < highReplaceValues.length; i++) {
            AbnormalReplaceValue tmp = new AbnormalReplaceValue(highReplaceValues[i].type);
            tmp.valUserDefine = highReplaceValues[i].valUserDefine;
            highReplaceValuesTrue[i] = tmp;
        }
        updateReplaceValues(toNULLTempTableName, calcColNames, colTypes, lowReplaceValuesTrue,
                highReplaceValuesTrue);

        // The output keeps the input table's columns and types. The z-score columns of the
        // temporary table are not listed, so they do not appear in the output.
        int n = xt.getColNum();
        String[] outColNames = xt.getColNames();
        Class[] outColTypes = xt.getColTypes();
        String[] outColExprs = new String[n];
        // Each expression starts as the plain column name, so columns that are not checked pass
        // through unchanged.
        System.arraycopy(outColNames, 0, outColExprs, 0, n);
        for (int i = 0; i < calcColNames.length; i++) {
            int k = xt.findIndexFromName(calcColNames[i]);
            // Replace values are placed in the SQL as text. A Long 4 becomes "4", and a null value
            // becomes "null".
            String lowReplaceValueStr = String.valueOf(lowReplaceValuesTrue[i].valUserDefine);
            String highReplaceValueStr = String.valueOf(highReplaceValuesTrue[i].valUserDefine);
            // A NaN replace value, such as a mean that could not be computed, would not be a valid
            // SQL literal, so it is written as null instead.
            if (lowReplaceValueStr.equalsIgnoreCase("nan")) {
                lowReplaceValueStr = "null";
            }
            if (highReplaceValueStr.equalsIgnoreCase("nan")) {
                highReplaceValueStr = "null";
            }
            // The outlier test here repeats the one used for the null table, with the same bounds.
            // So exactly the values excluded from the statistics are the ones replaced.
            outColExprs[k] = "CASE WHEN " + zScoreColNames[i] + " < "
                    + Double.toString(minZScores[i]) + " THEN " + lowReplaceValueStr
                    + " WHEN " + zScoreColNames[i] + " > " + Double.toString(maxZScores[i])
                    + " THEN " + highReplaceValueStr + " ELSE " + calcColNames[i] + " END";
        }

        // The input is the temporary table with no partition, because zScore wrote it without one.
        // The original partition filter was applied at that step.
        Transformation.transform(tempTableName, null, outTableName, outTablePartition,
                outColNames, outColTypes, outColExprs, null);

        // Both temporary tables are dropped only after the final transform, since it still reads
        // tempTableName.
        OdpsTable.dropTempTable(tempTableName);
        OdpsTable.dropTempTable(toNULLTempTableName);
    }

    /**
     * Handles a single column by wrapping its name, rank percents and replace values into
     * one-element arrays.
     */
    public static void modifyByPercentileS(String inputTableName,
                                           String[] inputTablePartitions,
                                           String  calcColName,
                                           String outTableName,
                                           String outTablePartition,
                                           int lowRankPercent,
                                           AbnormalReplaceValue lowReplaceValue,
                                           int highRankPercent,
                                           AbnormalReplaceValue highReplaceValue) throws Exception {
        modifyByPercentile(inputTableName,
                inputTablePartitions,
                new String[]{calcColName},
                outTableName,
                outTablePartition,
                new int[]{lowRankPercent},
                new AbnormalReplaceValue[]{lowReplaceValue},
                new int[]{highRankPercent},
                new AbnormalReplaceValue[]{highReplaceValue});
    }

    /**
     * Uses the same rank percents and the same replace-value instances for every column. The
     * array-based method copies the instances before resolving statistics.
     */
    public static void modifyByPercentile(String inputTableName,
                                          String[] inputTablePartitions,
                                          String[] calcColNames,
                                          String outTableName,
                                          String outTablePartition,
                                          int lowRankPercent,
                                          AbnormalReplaceValue lowReplaceValue,
                                          int highRankPercent,
                                          AbnormalReplaceValue highReplaceValue) throws Exception {
        if (inputTableName == null || inputTableName.isEmpty()) {
            throw  new Exception("Input table name is empty.");
        }

        XTable xt = new XTable(inputTableName);
        if (calcColNames == null || calcColNames.length == 0) {
            calcColNames = xt.getColNames();
        }

        int[] lowRankPercents = new int[calcColNames.length];
        int[] highRankPercents = new int[calcColNames.length];
        AbnormalReplaceValue[] lowReplaceValues = new AbnormalReplaceValue[calcColNames.length];
        AbnormalReplaceValue[] highReplaceValues = new AbnormalReplaceValue[calcColNames.length];
        Arrays.fill(lowRankPercents, lowRankPercent);
        Arrays.fill(highRankPercents, highRankPercent);
        Arrays.fill(lowReplaceValues, lowReplaceValue);
        Arrays.fill(highReplaceValues, highReplaceValue);

        modifyByPercentile(inputTableName,
                inputTablePartitions,
                calcColNames,
                outTableName,
                outTablePartition,
                lowRankPercents,
                lowReplaceValues,
                highRankPercents,
                highReplaceValues);
    }

    /**
     * Replaces values below the lowRankPercents[i] percentile with lowReplaceValues[i] and values above
     * the (100 - highRankPercents[i]) percentile with highReplaceValues[i].
     */
    public static void modifyByPercentile(String inputTableName,
                                          String[] inputTablePartitions,
                                          String[] calcColNames,
                                          String outTableName,
                                          String outTablePartition,
                                          int[] lowRankPercents,
                                          AbnormalReplaceValue[] lowReplaceValues,
                                          int[] highRankPercents,
                                          AbnormalReplaceValue[] highReplaceValues) throws Exception {
        if (inputTableName == null || inputTableName.isEmpty()) {
            throw  new Exception("Input table name is empty.");
        }

        XTable xt = new XTable(inputTableName);
        if (calcColNames == null || calcColNames.length == 0) {
            calcColNames = xt.getColNames();
        }

        if (outTableName == null || outTableName.isEmpty()) {
            throw  new Exception("Output table name is empty.");
        }

        if (lowRankPercents == null || lowRankPercents.length != calcColNames.length) {
            throw  new Exception("The length of lowRankPercents is not equal to calculate column names.");
        }

        if (highRankPercents == null || highRankPercents.length != calcColNames.length) {
            throw  new Exception("The length of highRankPercents is not equal to calculate column names.");
        }

        if (lowReplaceValues == null || lowReplaceValues.length != calcColNames.length) {
            throw  new Exception("The length of lowReplaceValues is not equal to calculate column names.");
        }

        if (highReplaceValues == null || highReplaceValues.length != calcColNames.length) {
            throw  new Exception("The length of highReplaceValues is not equal to calculate column names.");
        }

        Class[] colTypes = new Class[calcColNames.length];
        for (int i = 0; i < calcColNames.length; i++) {
            Class colType = xt.getColTypes()[xt.findIndexFromName(calcColNames[i])];
            if (Double.class != colType && Long.class != colType) {
                throw new RuntimeException("Only support double or long type data!");
            }
            colTypes[i] = colType;
        }

        // The percentiles are computed on the original data within the given partitions. They are
        // indexed like calcColNames, so pcts[i] gives the thresholds of column i.
        Percentile[] pcts = OrderStat.percentile(inputTableName, inputTablePartitions, calcColNames, null);

        String toNULLTempTableName = XLibSession.getTempTableName();

        String[] toNULLExpr = new String[calcColNames.length];
        for (int i = 0; i < calcColNames.length; i++) {
            // The low threshold is the lowRankPercents[i] percentile, and the high one is the (100
            // - highRankPercents[i]) percentile. For example, 5 and 5 null out values below the
            // 5th and above the 95th percentile.
            toNULLExpr[i] = "CASE WHEN " + calcColNames[i] + " < " + pcts[i].getPercentile(lowRankPercents[i]).toString()
                    + " THEN null" + " WHEN " + calcColNames[i] + " > "
                    + pcts[i].getPercentile(100 - highRankPercents[i]).toString() + " THEN null"
                    + " ELSE " + calcColNames[i] + " END";
        }
        // The null table reads the input table with its partitions directly, unlike the z-score
        // path, which first needs a temporary table of z-scores.
        Transformation.transform("modify_by_p_tonull", inputTableName, inputTablePartitions,
                toNULLTempTableName, null, calcColNames, colTypes, toNULLExpr, null);


        AbnormalReplaceValue[] lowReplaceValuesTrue = new AbnormalReplaceValue[lowReplaceValues.length];
        AbnormalReplaceValue[] highReplaceValuesTrue = new AbnormalReplaceValue[highReplaceValues.length];
        // The copies keep the caller's replace values unchanged, so values shared across columns
        // by the broadcasting overload do not carry one column's statistic into another.
        for (int i = 0; i < lowReplaceValues.length; i++) {
            AbnormalReplaceValue tmp = new AbnormalReplaceValue(lowReplaceValues[i].type);
            tmp.valUserDefine = lowReplaceValues[i].valUserDefine;
            lowReplaceValuesTrue[i] = tmp;
        }
        for (int i = 0; i < highReplaceValues.length; i++) {
            AbnormalReplaceValue tmp = new AbnormalReplaceValue(highReplaceValues[i].type);
            tmp.valUserDefine = highReplaceValues[i].valUserDefine;
            highReplaceValuesTrue[i] = tmp;
        }
        updateReplaceValues(toNULLTempTableName, calcColNames, colTypes, lowReplaceValuesTrue,
                highReplaceValuesTrue);

        int n = xt.getColNum();
        String[] outColNames = xt.getColNames();
        Class[] outColTypes = xt.getColTypes();
        String[] outColExprs = new String[n];
        System.arraycopy(outColNames, 0, outColExprs, 0, n);
        for (int i = 0; i < calcColNames.length; i++) {
            int k = xt.findIndexFromName(calcColNames[i]);
            String lowReplaceValueStr = String.valueOf(lowReplaceValuesTrue[i].valUserDefine);
            String highReplaceValueStr = String.valueOf(highReplaceValuesTrue[i].valUserDefine);
            if (lowReplaceValueStr.equalsIgnoreCase("nan")) {
                lowReplaceValueStr = "null";
            }
            if (highReplaceValueStr.equalsIgnoreCase("nan")) {
                highReplaceValueStr = "null";
            }
            // The thresholds are taken again from the same Percentile objects, so the values
            // replaced here are the same ones excluded from the statistics.
            outColExprs[k] = "CASE WHEN " + calcColNames[i] + " < "
                    + pcts[i].getPercentile(lowRankPercents[i]).toString() + " THEN " + lowReplaceValueStr
                    + " WHEN " + calcColNames[i] + " > "
                    + pcts[i].getPercentile(100 - highRankPercents[i]).toString()
                    + " THEN " + highReplaceValueStr + " ELSE " + calcColNames[i] + " END";
        }

        // The output is written straight from the input table with its partitions. Only the null
        // table is temporary on this path.
        Transformation.transform(inputTableName, inputTablePartitions, outTableName, outTablePartition,
                outColNames, outColTypes, outColExprs, null);

        OdpsTable.dropTempTable(toNULLTempTableName);

    }
}

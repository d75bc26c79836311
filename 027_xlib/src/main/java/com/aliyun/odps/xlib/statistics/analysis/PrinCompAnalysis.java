/*
 * Principal component analysis over ODPS tables. It takes a summary table's covariance or
 * correlation matrix and eigen-decomposes it. It keeps the leading components until their
 * cumulative eigenvalue share reaches a threshold, and writes them to an eigen table. When
 * rotation is requested, it also runs a distributed map job that scores every source row against
 * those components. Control runs from doAnalysisfromCMD through doAnalysis to calc,
 * writeEigMatrix, generateResultTable and the two pcaScore overloads. The eigen table must be
 * written before scoring, because pcaScore reads its schema to find the coefficient columns.
 */
package com.aliyun.odps.xlib.statistics.analysis;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.TypeConvert;
import com.aliyun.odps.xlib.common.io.MTableOutputStream;
import com.aliyun.odps.xlib.common.io.OdpsTableWriter;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.common.taskexecutor.MPICoresCalc;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.statistics.Summary;
import com.aliyun.odps.xlib.statistics.SummaryResultTable;
import com.aliyun.odps.xlib.util.XUtil;
import com.aliyun.odps.xlib.util.jama.JMatrix;
import com.aliyun.odps.xlib.util.jama.JMatrixFunc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PrinCompAnalysis {
    /**
     * Message of the exception calc raises when a selected column is missing from the summary;
     * doAnalysis compares against this exact text to decide whether to rebuild the summary and
     * retry.
     */
    public static final String summaryInfo = "Summary Info is not enough";
    private static final String PARTITION_PREFIX = "pt=";
    /**
     * Digit width handed to XUtil.formatInt when naming the chunk partitions in writeEigMatrix.
     */
    private static final int PARTITION_NAME_LENGTH = 6;
    /**
     * Byte budget per eigen-table partition; writeEigMatrix divides it by a row width of (nx + 4)
     * doubles to get how many rows go in one chunk.
     */
    private static final int MAX_BYTES_PER_WRITER = 200 * 1024;
    /**
     * Upper bound on analysed columns enforced by calc; doAnalysis allows four more when adding
     * kept columns to the component count.
     */
    private static final int SUPPORTED_MAX_COLUMN_NUM = 1020;

    /**
     * Maps command-line strings onto enums and delegates to doAnalysis without partitions,
     * discarding the returned output. Unrecognised criteria fall back to COV, and when rotating,
     * any rotate type other than SubMean or STD becomes Simple.
     */
    public static void doAnalysisfromCMD(String tableName,
                                         String outputTableName,
                                         SummaryResultTable summaryResultTable,
                                         String eigOutTableName, boolean isPCARotate, String pcaRotateType,
                                         double perserveAccumulativeContributionRatio, String calculatingCriteria,
                                         List<String> analysisColumns,
                                         List<String> remainColumns) throws Exception {

        PCAType criterionType = PCAType.COV;
        if (calculatingCriteria.equals("CORR")) {
            criterionType = PCAType.CORR;
        } else if (calculatingCriteria.equals("COV_Sample")) {
            criterionType = PCAType.COV_Sample;
        }

        PCATransformType transformType = null;
        if (isPCARotate) {
            if (pcaRotateType.equals("SubMean")) {
                transformType = PCATransformType.SubMean;
            } else if (pcaRotateType.equals("STD")) {
                transformType = PCATransformType.STD;
            } else {
                transformType = PCATransformType.Simple;
            }
        }
        // generateResultTable calls toArray on remainColumns, so rotation needs a non-null list
        // even when no columns are carried over.
        if (remainColumns == null && isPCARotate) {
            remainColumns = new ArrayList<String>();
        }

        PrinCompAnalysis prinCompAnalysis = new PrinCompAnalysis();
        prinCompAnalysis.doAnalysis(tableName, null, outputTableName, summaryResultTable, eigOutTableName,
                isPCARotate, transformType, perserveAccumulativeContributionRatio, criterionType,
                analysisColumns, remainColumns);
    }

    /**
     * Picks the columns, obtains a summary, computes the components, writes the eigen table and,
     * if rotating, the scored table, then drops the temporary summary tables. The same column list
     * serves both as calc's selection and as the scoring columns.
     */
    public PrinCompAnalysisOutput doAnalysis(String tableName,
                                             String[] eligiblePartitions,
                                             String outputTableName,
                                             SummaryResultTable summaryResultTable,
                                             String eigOutTableName, boolean isPCARotate, PCATransformType pcaRotateType,
                                             double perserveAccumulativeContributionRatio, PCAType criterion,
                                             List<String> analysisColumns,
                                             List<String> remainColumns) throws Exception {
        List<String> colnames = new ArrayList<String>();
        // Without an explicit column list, every non-String column of the input table is analysed,
        // in table order.
        if (analysisColumns != null) {
            colnames = analysisColumns;
        } else {
            OdpsTable otable = new OdpsTable(tableName);
            for (int i = 0; i < otable.getColNum(); ++i) {
                if (otable.types[i] != String.class) {
                    colnames.add(otable.colNames[i]);
                }
            }
            analysisColumns = colnames;
        }

        // The first name is for a summary computed up front, the second for the recomputation when
        // a supplied summary lacks a selected column; both are passed to dropTempTable at the end.
        String tprTableName1 = XLibSession.getTempTableName();
        String tprTableName2 = XLibSession.getTempTableName();

        SummaryResultTable srt = null;
        if (summaryResultTable != null) {
            srt = summaryResultTable;
        } else {
            srt = Summary.calc(tableName, eligiblePartitions, analysisColumns.toArray(new String[0]), tprTableName1, null);
            summaryResultTable = srt;
        }

        PrinCompResult result = null;
        try {
            result = calc(summaryResultTable, colnames.toArray(new String[0]), perserveAccumulativeContributionRatio, criterion);
        } catch (Exception e) {
            // calc signals a selected column absent from the summary with the summaryInfo message.
            // Only then is a fresh summary over exactly the analysis columns built and calc rerun,
            // and srt now refers to it, so later scoring reads means and covariances from the same
            // summary. Any other failure propagates.
            if (e.getMessage().equals(summaryInfo)) {
                //should recalc the summaryResultTable
                srt = Summary.calc(tableName, eligiblePartitions, analysisColumns.toArray(new String[0]), tprTableName2, null);
                result = calc(srt, colnames.toArray(new String[0]), perserveAccumulativeContributionRatio,
                        criterion);
            } else {
                throw e;
            }
        }
        if (isPCARotate) {
            // The score table gets the kept columns plus p component columns, and the total is
            // capped at SUPPORTED_MAX_COLUMN_NUM + 4, i.e. 1024; for example, 1000 kept columns
            // with p = 30 gives 1030 and is rejected.
            if (remainColumns != null && remainColumns.size() > 0 &&
                    remainColumns.size() + result.p > SUPPORTED_MAX_COLUMN_NUM + 4) {
                throw new Exception("append columns (" + remainColumns.size() + ") and principle number(" + result.p + ") larger than " + (SUPPORTED_MAX_COLUMN_NUM + 4));
            }
        }
        // The eigen table must exist before scoring, because pcaScore reads its schema to locate
        // the coefficient columns.
        writeEigMatrix(result, eigOutTableName);

        PrinCompAnalysisOutput prinCompAnalysisOutput = new PrinCompAnalysisOutput();
        XTable eigOutXTable = new XTable(eigOutTableName);
        prinCompAnalysisOutput.setEigenValueMatrix(eigOutXTable);

        if (isPCARotate) {
            generateResultTable(result, srt, outputTableName, eigOutTableName
                    , pcaRotateType, perserveAccumulativeContributionRatio, criterion,
                    analysisColumns, remainColumns, tableName);
            XTable xTable = new XTable(outputTableName);
            prinCompAnalysisOutput.setTransformResultSample(xTable);
        }

        OdpsTable.dropTempTable(tprTableName1);
        OdpsTable.dropTempTable(tprTableName2);
        return prinCompAnalysisOutput;
    }

    /**
     * Derives per-column centering and scaling, and per-component score scaling, for the chosen
     * transform and criterion, then launches the scoring job on the analysis columns with
     * remainColumns copied through.
     */
    public void generateResultTable(PrinCompResult PCAResult
            , SummaryResultTable srt, String outputTableName, String eigOutTableName
            , PCATransformType transformType
            , double perserveAccumulativeContributionRatio, PCAType criterion
            , List<String> analysisColumns, List<String> remainColumns, String inputTableName) throws Exception {
        double[] sourceMeans = new double[analysisColumns.size()];
        double[] scoreStds = new double[PCAResult.lambda.length];

        // Only SubMean and STD centre by the column means taken from the summary; Simple leaves
        // every mean at zero.
        if (transformType.equals(PCATransformType.SubMean)
                || transformType.equals(PCATransformType.STD)) {
            for (int i = 0; i < sourceMeans.length; i++) {
                sourceMeans[i] = srt.col(analysisColumns.get(i)).mean;
            }
        }
        // SubMean and Simple leave the component scores unscaled at 1.0.
        if (transformType.equals(PCATransformType.SubMean)
                || transformType.equals(PCATransformType.Simple)) {
            for (int i = 0; i < scoreStds.length; i++) {
                scoreStds[i] = 1.0;
            }
        } else {
            // For STD, the standard deviation of component i is sqrt(c_i' S c_i), where c_i is the
            // coefficient row and S is the summary covariance, re-indexed through findIndex
            // because the summary may hold columns in another order. For example, c = (0.6, 0.8)
            // with S = diag(4, 1) gives 0.36*4 + 0.64*1 = 2.08, so std is about 1.442.
            double[][] cov = srt.getCov();
            for (int i = 0; i < scoreStds.length; i++) {
                for (int j = 0; j < analysisColumns.size(); j++) {
                    int jj = srt.findIndex(analysisColumns.get(j));
                    for (int k = 0; k < analysisColumns.size(); k++) {
                        int kk = srt.findIndex(analysisColumns.get(k));
                        scoreStds[i] += PCAResult.coef[i][j] * PCAResult.coef[i][k] * cov[jj][kk];
                    }
                }
                scoreStds[i] = Math.sqrt(scoreStds[i]);
            }
        }

        double[] sourceStds = new double[analysisColumns.size()];
        // Covariance criteria use unit scales. Components derived from the correlation matrix
        // instead give each column its own standard deviation, the square root of its covariance
        // diagonal.
        if (criterion.equals(PCAType.COV) || criterion.equals(PCAType.COV_Sample)) {
            for (int i = 0; i < sourceStds.length; i++) {
                sourceStds[i] = 1.0;
            }
        } else {
            double[][] cov = srt.getCov();
            for (int i = 0; i < sourceStds.length; i++) {
                int ii = srt.findIndex(analysisColumns.get(i));
                sourceStds[i] = Math.sqrt(cov[ii][ii]);
            }
        }
        // Analysis column names double as eigen-table column names, since writeEigMatrix names the
        // coefficient columns after them. This selects only the coefficient columns, in the same
        // order as sourceMeans and sourceStds.
        pcaScore(inputTableName, analysisColumns.toArray(new String[0])
                , remainColumns.toArray(new String[0]), eigOutTableName
                , analysisColumns.toArray(new String[0]), PCAResult.lambda.length, sourceMeans, sourceStds, scoreStds
                , outputTableName);
    }

    /**
     * Keeps components up to a 90% cumulative contribution.
     */
    public static PrinCompResult calc(SummaryResultTable srt) throws Exception {
        return calc(srt, 0.9);
    }

    /**
     * Analyses every non-String column held in the summary.
     */
    public static PrinCompResult calc(SummaryResultTable srt, double w) throws Exception {
        ArrayList<String> colnames = new ArrayList<String>();
        for (int i = 0; i < srt.colNames.length; ++i) {
            if (srt.col(i).dataType != String.class) {
                colnames.add(srt.colNames[i]);
            }
        }

        return calc(srt, colnames.toArray(new String[0]), w);
    }

    /**
     * Defaults to the correlation criterion.
     */
    public static PrinCompResult calc(SummaryResultTable srt, String[] selectedCols, double w) throws Exception {
        return calc(srt, selectedCols, w, PCAType.CORR);
    }

    /**
    * principal component analysis
    *
    */
    public static PrinCompResult calc(SummaryResultTable srt, String[] selectedCols, double w, PCAType type) throws Exception {

        // Extracts the selected sub-matrix, eigen-decomposes it, and keeps the leading p
        // components whose cumulative eigenvalue share first reaches w. It fills coef, lambda and
        // the rates largest eigenvalue first.
        PrinCompResult pcr = new PrinCompResult();

        int nx = selectedCols.length;

        if (nx > SUPPORTED_MAX_COLUMN_NUM) {
            throw new Exception("PCA only support column number less or equal than " + SUPPORTED_MAX_COLUMN_NUM);
        }

        int[] idx = new int[nx]; // selectedCols[i] is the idx[i]'th column in srt
        pcr.nameX = new String[nx];
        // Any lookup failure is rethrown with the summaryInfo message, which doAnalysis treats as
        // a signal to rebuild the summary.
        try {
            for (int i = 0; i < nx; ++i) {
                idx[i] = srt.findIndex(selectedCols[i]);
                pcr.nameX[i] = selectedCols[i];
            }
        } catch (Exception e) {
            throw new RuntimeException(summaryInfo);
        }

        double[][] corrAll = null;
        if (PCAType.CORR == type) {
            corrAll = srt.getCorr();
        } else if (PCAType.COV_Sample == type || PCAType.COV == type) {
            corrAll = srt.getCov();
        } else {
            throw new RuntimeException("Not supported yet!");
        }
        double[][] corr = new double[nx][nx];

        // corrAll follows the summary's column order; idx remaps it so that row and column i
        // follow selectedCols[i].
        for (int i = 0; i < nx; ++i) {
            for (int j = 0; j < nx; ++j) {
                corr[i][j] = corrAll[idx[i]][idx[j]];
            }
        }
        JMatrix CalculateMatrix = new JMatrix(corr);
        // COV scales the summary covariance by n/(n-1), where n is the count of the summary's
        // first column, while COV_Sample uses it as returned; for example, n = 5 multiplies by
        // 1.25. Fewer than two records is rejected, since n - 1 would be zero or negative.
        if (PCAType.COV == type) {
            double cnt = srt.col(0).count;
            if (!(cnt > 1)) {
                throw new RuntimeException("record num is less than 2!");
            }
            CalculateMatrix = CalculateMatrix.timesEquals(cnt / (cnt - 1.0));
        }

        pcr.means = new double[nx];
        pcr.stddevs = new double[nx];
        for (int i = 0; i < nx; ++i) {
            pcr.means[i] = srt.col(idx[i]).mean;
            pcr.stddevs[i] = srt.col(idx[i]).standardDeviation;
        }

        double trace = nx;

        // ed[0] holds eigenvectors as columns and ed[1] holds the eigenvalues on its diagonal.
        // Everything below reads them from the last index backwards, taking the last as the
        // largest.
        JMatrix[] ed = JMatrixFunc.eig(CalculateMatrix);

        double sumEig = 0.0;
        for (int i = 0; i < nx; ++i) {
            sumEig += ed[1].get(i, i);
        }

        // Walks the eigenvalues from the largest and stops at the first index where the running
        // sum reaches w of the total; p + 1 components are then kept. For example, diagonal (0.5,
        // 1.5, 3) with w = 0.9 gives a threshold of 4.5: 3 < 4.5, then 4.5 >= 4.5 breaks at p = 1,
        // so 2 components are kept. If w exceeds 1, the loop ends at nx and the clamp brings nx +
        // 1 back to nx.
        int p = 0;
        double s = 0.0;
        for (p = 0; p < nx; ++p) {
            s += ed[1].get(nx - 1 - p, nx - 1 - p);
            if (s >= sumEig * w) {
                break;
            }
        }
        p += 1;

        p = Math.min(nx, Math.max(1, p));
        pcr.p = p;

        // Rates divide by the sum of all eigenvalues, not just the kept ones; in the example
        // above, 3/5 = 0.6 and 1.5/5 = 0.3, with cumulative rates 0.6 and 0.9.
        double[] contributionRate = new double[p];
        double[] sumContributionRate = new double[p];
        pcr.lambda = new double[p];
        for (int i = 0; i < p; ++i) {
            pcr.lambda[i] = ed[1].get(nx - 1 - i, nx - 1 - i);
            contributionRate[i] = pcr.lambda[i] / sumEig;
            if (i == 0) {
                sumContributionRate[i] = contributionRate[i];
            } else {
                sumContributionRate[i] = contributionRate[i] + sumContributionRate[i - 1];
            }
        }
        pcr.setContributionRate(contributionRate);
        pcr.setSumContributionRate(sumContributionRate);

        // Row i of coef is the eigenvector for the i-th largest eigenvalue, taken from column
        // nx-1-i of ed[0], with entries in selectedCols order.
        pcr.coef = new double[p][nx];
        for (int i = 0; i < p; ++i) {
            for (int j = 0; j < nx; ++j) {
                int k = nx - 1 - i;
                pcr.coef[i][j] = ed[0].get(j, k);
            }
        }
        return pcr;
    }

    /**
     * Writes one row per kept component (its name, coefficients, eigenvalue, contribution and
     * cumulative contribution) into a table that must not yet exist. Rows are split across
     * partitions so that each chunk stays near MAX_BYTES_PER_WRITER.
     */
    public static void writeEigMatrix(PrinCompResult pcr, String eigenVectorsTableName) throws Exception {
        if (OdpsTable.exists(eigenVectorsTableName)) {
            throw new RuntimeException("Table " + eigenVectorsTableName + " already exist.");
        }

        int nx = pcr.nameX.length;
        String[] colNamesMT = new String[nx + 4];
        Class[] colTypesMT = new Class[nx + 4];
        colNamesMT[0] = "prin_name";
        colTypesMT[0] = String.class;
        for (int j = 0; j < nx; ++j) {
            colNamesMT[j + 1] = pcr.nameX[j];
            colTypesMT[j + 1] = Double.class;
        }
        colNamesMT[nx + 1] = "Eigenvalue";
        colTypesMT[nx + 1] = Double.class;
        colNamesMT[nx + 2] = "ContributionRate";
        colTypesMT[nx + 2] = Double.class;
        colNamesMT[nx + 3] = "SumContributionRate";
        colTypesMT[nx + 3] = Double.class;

        int p = pcr.coef.length;
        MTable mt = MTable.creatMTable(colNamesMT, colTypesMT);
        MTableOutputStream mtos = new MTableOutputStream(mt);
        ArrayList rec = mtos.getRecordTemplate();
        // Rows per chunk are the byte budget over (nx + 4) eight-byte values, plus one; for
        // example, nx = 1020 gives 204800 / 8192 = 25, so cnt = 26.
        int cnt = MAX_BYTES_PER_WRITER / ((nx + 4) * 8);
        cnt++;
        int k = 1;
        for (int i = 0; i < p; ++i) {
            rec.set(0, "prin" + String.valueOf(i));
            for (int j = 0; j < nx; ++j) {
                rec.set(j + 1, pcr.coef[i][j]);
            }
            rec.set(nx + 1, pcr.lambda[i]);
            rec.set(nx + 2, pcr.getContributionRate()[i]);
            rec.set(nx + 3, pcr.getSumContributionRate()[i]);
            mtos.write(rec);

            // Flushes when i reaches k*cnt, or on the final row. The first partition therefore
            // holds rows 0 to cnt (cnt + 1 rows), and later ones hold cnt rows each. With p <=
            // cnt, everything lands in partition k = 1.
            if (i >= k * cnt || i == p - 1) {
                // write meet MAX_BYTES_PER_WRITER
                String partitionName = PARTITION_PREFIX + XUtil.formatInt(k, PARTITION_NAME_LENGTH);
                // The stream is closed before its table is handed to OdpsTableWriter.
                mtos.close();
                boolean ret = OdpsTableWriter.write(eigenVectorsTableName, partitionName, mt);
                if (!ret) {
                    throw new Exception("write table error!");
                }
                // A fresh table, stream and record template are built for the next partition;
                // after the last row none is needed.
                if (i != p - 1) {
                    //new writter
                    mt = MTable.creatMTable(colNamesMT, colTypesMT);
                    mtos = new MTableOutputStream(mt);
                    rec = mtos.getRecordTemplate();
                    k++;
                }
            }
        }
    }

    /**
     * Builds name-to-position maps from each table's column list and delegates to the index-based
     * overload. The resulting indexes follow the order of the given names, not the schema order.
     */
    private static void pcaScore(String sourceTableName, String[] sourceSelectedColsName
            , String[] reservedColsName, String eigenVecsTableName
            , String[] eigenVecsSelectedColsName, int p, double[] sourceMeans, double[] sourceStds
            , double[] scoreStds, String scoreTableName) throws Exception {
        //get the column index of every column
        int[] sourceSelectedColsIndex = null;
        int[] reservedColsIndex = null;
        int[] eigenVecsSelectedColsIndex = null;
        if ((sourceSelectedColsName != null && sourceSelectedColsName.length > 0)
                || (reservedColsName != null && reservedColsName.length > 0)) {
            List<Column> sourceCols = (new OdpsTable(sourceTableName)).getColumns();
            Map myMap = new HashMap();
            for (int i = 0; i < sourceCols.size(); i++) {
                myMap.put(sourceCols.get(i).getName(), i);
            }

            if (sourceSelectedColsName != null && sourceSelectedColsName.length > 0) {
                sourceSelectedColsIndex = new int[sourceSelectedColsName.length];
                for (int i = 0; i < sourceSelectedColsName.length; i++) {
                    sourceSelectedColsIndex[i] = (Integer) myMap.get(sourceSelectedColsName[i]);
                }
            }

            if (reservedColsName != null && reservedColsName.length > 0) {
                reservedColsIndex = new int[reservedColsName.length];
                for (int i = 0; i < reservedColsName.length; i++) {
                    reservedColsIndex[i] = (Integer) myMap.get(reservedColsName[i]);
                }
            }
        }

        if (eigenVecsSelectedColsName != null && eigenVecsSelectedColsName.length > 0) {
            List<Column> eigenVecsCols = (new OdpsTable(eigenVecsTableName)).getColumns();
            Map myMap = new HashMap();
            for (int i = 0; i < eigenVecsCols.size(); i++) {
                myMap.put(eigenVecsCols.get(i).getName(), i);
            }
            eigenVecsSelectedColsIndex = new int[eigenVecsSelectedColsName.length];
            for (int i = 0; i < eigenVecsSelectedColsName.length; i++) {
                eigenVecsSelectedColsIndex[i] = (Integer) myMap.get(eigenVecsSelectedColsName[i]);
            }
        }

        pcaScore(sourceTableName, sourceSelectedColsIndex, reservedColsIndex
                , eigenVecsTableName, eigenVecsSelectedColsIndex
                , p, sourceMeans, sourceStds, scoreStds, scoreTableName);

    }

    /**
     * Packs the input, kept-column, output-schema and eigen-table descriptors, plus the centering
     * and scaling vectors, into a parameter map, then runs the packaged pca_score_exe map job
     * synchronously.
     */
    private static void pcaScore(String sourceTableName, int[] sourceSelectedColsIndex
            , int[] reservedColsIndex, String eigenVecsTableName
            , int[] eigenVecsSelectedColsIndex, int p, double[] sourceMeans, double[] sourceStds
            , double[] scoreStds, String scoreTableName) throws Exception {
        // UUID dashes become underscores, so the job name holds only letters, digits and
        // underscores.
        String jobName = "pca_score" + UUID.randomUUID().toString().replaceAll("-", "_");
        String uri = "package://odps_xlib_mrd_b/pca_score_exe";
        Map map = new HashMap();

        OdpsInputData sourceTableData;
        if (sourceSelectedColsIndex != null && sourceSelectedColsIndex.length > 0) {
            sourceTableData = new OdpsInputData(sourceTableName, null, sourceSelectedColsIndex);
        } else {
            sourceTableData = new OdpsInputData(sourceTableName);
        }
        // The memory estimate assumes eight bytes per cell across the selected rows and columns.
        // MPICoresCalc turns it into the instance count, which is used both in the map and for the
        // job.
        double needMem = sourceTableData.getRowSize() * sourceTableData.getColSize() * 8l;
        int instanceCount = MPICoresCalc.calc(needMem, MPICoresCalc.ComputationEfficiencyLevel.HIGH);
        map.put("instanceCount", instanceCount);

        String sourceTableJsonStr = sourceTableData.toJson();
        map.put("source", sourceTableJsonStr);

        if (reservedColsIndex != null && reservedColsIndex.length > 0) {
            String sourceReserveTableJsonStr = (new OdpsInputData(sourceTableName, null, reservedColsIndex)).toJson();
            map.put("sourceReserve", sourceReserveTableJsonStr);
        }

        // The output schema lists the kept columns first, with their source names and types, then
        // prin0 to prin{p-1} as doubles. For example, two kept columns with p = 3 give five
        // columns, with the components at positions 2 to 4.
        List<Column> sourceCols = (new OdpsTable(sourceTableName)).getColumns();
        String[] scoreColsName;
        Class[] scoreColsType;
        int reservedColsNum = 0;
        int tmpJ;
        if (reservedColsIndex != null && reservedColsIndex.length > 0) {
            reservedColsNum = reservedColsIndex.length;
            scoreColsName = new String[reservedColsIndex.length + p];
            scoreColsType = new Class[reservedColsIndex.length + p];
            for (int j = 0; j < reservedColsIndex.length; ++j) {
                int curSourceIndex = reservedColsIndex[j];
                scoreColsName[j] = sourceCols.get(curSourceIndex).getName();
                scoreColsType[j] = TypeConvert.odpsTypeToClass(sourceCols.get(curSourceIndex).getType());
            }
        } else {
            scoreColsName = new String[p];
            scoreColsType = new Class[p];
        }

        for (int j = 0; j < p; ++j) {
            tmpJ = reservedColsNum + j;
            scoreColsName[tmpJ] = "prin" + String.valueOf(j);
            scoreColsType[tmpJ] = Double.class;
        }
        String scoreTableJsonStr = new OdpsOutputData(scoreTableName, scoreColsName, scoreColsType).toJson();
        map.put("score", scoreTableJsonStr);

        // With no selection, every eigen-table column is passed, including prin_name and the rate
        // columns.
        if (eigenVecsSelectedColsIndex == null || eigenVecsSelectedColsIndex.length == 0) {
            List<Column> eigenVecsCols = (new OdpsTable(eigenVecsTableName)).getColumns();
            eigenVecsSelectedColsIndex = new int[eigenVecsCols.size()];
            for (int i = 0; i < eigenVecsSelectedColsIndex.length; i++) {
                eigenVecsSelectedColsIndex[i] = i;
            }
        }
        String eigenVecsTableJsonStr = new OdpsInputData(eigenVecsTableName, null, eigenVecsSelectedColsIndex).toJson();
        map.put("eigenVecs", eigenVecsTableJsonStr);

        // Vectors travel as comma-joined strings, so {1.5, 2.0} becomes "1.5,2.0"; a null or empty
        // vector leaves its key absent.
        if (sourceMeans != null && sourceMeans.length > 0) {
            StringBuilder sourceMeanSbd = new StringBuilder();
            sourceMeanSbd.append(sourceMeans[0]);
            for (int j = 1; j < sourceMeans.length; ++j) {
                sourceMeanSbd.append(",");
                sourceMeanSbd.append(sourceMeans[j]);
            }
            map.put("sourceMean", sourceMeanSbd.toString());
        }

        if (sourceStds != null && sourceStds.length > 0) {
            StringBuilder sourceStdSbd = new StringBuilder();
            sourceStdSbd.append(sourceStds[0]);
            for (int j = 1; j < sourceStds.length; ++j) {
                sourceStdSbd.append(",");
                sourceStdSbd.append(sourceStds[j]);
            }
            map.put("sourceStd", sourceStdSbd.toString());
        }

        if (scoreStds != null && scoreStds.length > 0) {
            StringBuilder scoreStdSbd = new StringBuilder();
            scoreStdSbd.append(scoreStds[0]);
            for (int j = 1; j < scoreStds.length; ++j) {
                scoreStdSbd.append(",");
                scoreStdSbd.append(scoreStds[j]);
            }
            map.put("scoreStd", scoreStdSbd.toString());
        }

        MRJson jsonMR = MRJsonBuilder.getMapJobJson(jobName, instanceCount, 2000, uri, map);

        // Blocks until the job finishes; any status other than SUCCESS fails the call.
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new RuntimeException("transform running failed");
        }
    }
}

/*
 * Runs EM clustering as a synchronous MPI job. analysis validates columns and numeric limits, then
 * describes two inputs over the same table and partitions: the feature columns and the columns
 * copied through. It lays out a per-row output table and a per-cluster summary table, and submits
 * everything as key/value parameters. The instance count comes from getInstanceCount4EMCluster on
 * columns times rows, and any status other than SUCCESS becomes an exception.
 */
package com.aliyun.odps.xlib.cluster;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.MPIJobParametersTool;

/**
 * EM Cluster algorithm
 */
public class EMCluster {

    public static void analysis(String inputTableName, String[] selectedCols, String[] inputPartitions,
                                int clusterCount, int loop, int initSampleSize, double convergeEpsilon,
                                String outDataTableName, String[] remainCols, String centerTableName,
                                JobEventListener jel) throws Exception {
        OdpsTable ot = new OdpsTable(inputTableName);
        //check cols
        if (selectedCols == null || selectedCols.length == 0) {
            // Feature columns have no default and must be given explicitly, unlike remainCols,
            // which falls back to every column of the table.
            throw new Exception("At least select one column to EM cluster analysis");
        }

        if (remainCols == null || remainCols.length == 0) {
            remainCols = ot.getColNames();
        }

        // A null class from getColClassByName is treated as a name the table does not have.
        for (String remainColName : remainCols) {
            if (ot.getColClassByName(remainColName) == null) {
                throw new Exception("remainColName only support  column in this table!");
            }
        }
        ot.getTypes();
        for (int i = 0; i < selectedCols.length; i++) {
            if (ot.getColClassByName(selectedCols[i]) == null) {
                throw new Exception("selectedCols only support  column in this table!");
            }
            // Double, Long, Integer and Boolean columns are accepted as features; anything else is
            // refused.
            if (ot.getColClassByName(selectedCols[i]) != Double.class &&
                    ot.getColClassByName(selectedCols[i]) != Long.class &&
                    ot.getColClassByName(selectedCols[i]) != Integer.class &&
                    ot.getColClassByName(selectedCols[i]) != Boolean.class) {
                throw new Exception("selectedCols only support  numeric column in this table!");
            }
        }

        // Both descriptors read the same table and partitions; only the column lists differ.
        OdpsInputData inputTable = new OdpsInputData(inputTableName,
            inputPartitions, selectedCols);

        OdpsInputData remainInputTable = new OdpsInputData(inputTableName,
            inputPartitions, remainCols);

        //check params
        if (inputTable.getRowSize() <= 1) {
            // At least two rows are required. clusterCount must then lie in 1..rowSize, and
            // clusterCount*initSampleSize may not exceed rowSize: with 10 rows, 3 clusters and
            // initSampleSize 4 the product 12 throws, while initSampleSize 3 passes.
            throw new Exception("input table row size should be greater than 1!");
        }
        if (clusterCount < 1) {
            throw new Exception("cluster count should be greater than 1 !");
        }
        if (clusterCount > inputTable.getRowSize()) {
            throw new Exception("cluster count should be less than input row size !");
        }
        if (clusterCount * initSampleSize > inputTable.getRowSize()) {
            throw new Exception("cluster count * initSampleSize should be less than " +
                "input row size,please reduce one of them !");
        }

        // The convergence threshold must lie strictly between 0 and 1, and loop between 1 and
        // 100000 inclusive.
        if (convergeEpsilon <= 0 || convergeEpsilon >= 1) {
            throw new Exception("epsilon should be larger than 0 and smaller than 1 !");
        }

        if (loop < 1 || loop > 100000) {
            throw new Exception("loop should between 1 to 100000!");
        }

        // Per-row output is the remain columns with their source types, then xlab_cluster_index as
        // Long, then one Double per cluster: remainCols [a, b] with 3 clusters gives a, b,
        // xlab_cluster_index, prob_of_cluster0, prob_of_cluster1, prob_of_cluster2.
        String[] cols = new String[remainCols.length + clusterCount + 1];
        Class[] types = new Class[remainCols.length + clusterCount + 1];
        for (int i = 0; i < remainCols.length; i++) {
            cols[i] = remainCols[i];
            types[i] = ot.getColClassByName(remainCols[i]);
        }
        cols[remainCols.length] = "xlab_cluster_index";
        types[remainCols.length] = Long.class;
        for (int i = 0; i < clusterCount; i++) {
            cols[remainCols.length + i + 1] = "prob_of_cluster" + i;
            types[remainCols.length + i + 1] = Double.class;
        }
        OdpsOutputData outDataTable = new OdpsOutputData(
            outDataTableName, cols, types);

        // The per-cluster summary has cluster_ID, cluster_weight and one mu_ column per feature.
        // It is sized from inputTable's column count but named from selectedCols, so the two
        // counts must agree.
        cols = new String[(int)inputTable.getColSize()+2];
        types = new Class[(int)inputTable.getColSize()+2];
        cols[0] = "cluster_ID";
        types[0] = Long.class;
        cols[1] = "cluster_weight";
        types[1] = Double.class;
        for (int i = 0; i < inputTable.getColSize(); i++) {
            cols[i+2] = "mu_" + selectedCols[i];
            types[i+2] = Double.class;
        }
        OdpsOutputData clusterInfoTable = new OdpsOutputData(
            centerTableName, cols, types);

        // Joins features with commas; the earlier non-empty check guarantees a trailing comma to
        // delete, so [x, y] becomes x,y.
        StringBuffer selectedColsStr = new StringBuffer();
        for (String tempS : selectedCols) {
            selectedColsStr.append(tempS);
            selectedColsStr.append(",");
        }
        selectedColsStr.deleteCharAt(selectedColsStr.length() - 1);

        // Every value is passed as a string, with table descriptors in their JSON form.
        MPIJobParametersTool paramsBd = new MPIJobParametersTool();
        paramsBd.put("inputTableName", inputTable.toJson());
        paramsBd.put("outputDataTableName", outDataTable.toJson());
        paramsBd.put("outputInfoTableName", clusterInfoTable.toJson());
        paramsBd.put("selectedColumns", selectedColsStr.toString());
        paramsBd.put("clusterNumber", clusterCount + "");
        paramsBd.put("convergeEpsilon", convergeEpsilon + "");
        paramsBd.put("initSampleNumber", initSampleSize + "");
        paramsBd.put("maxIteration", loop + "");
        paramsBd.put("remainColumns", String.join(",", remainCols));
        paramsBd.put("remainInputTable", remainInputTable.toJson());

        //execute job
        String[] calcResult = new String[1];
        // Sized from feature columns times rows; above 2000 instances nothing is submitted.
        int instance = getInstanceCount4EMCluster(inputTable.getColSize()*inputTable.getRowSize());
        if (instance > 2000) {
            throw new Exception("input table is too big!");
        }
        // calcResult holds one string after the call, which is appended to the exception message
        // when the status is not SUCCESS; jel is passed through unchanged.
        Instance.TaskStatus result = MPIExecutor.syncExec("XLibEmCluster",
            paramsBd.toKVPairString(), 100, 2000, instance,
            "package://odps_xlib_mpid_b/xlib_mpi_em_cluster",
            calcResult, jel, null);
        if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception("job did not succeed, Status:" + result.getStatus() + calcResult[0]);
        }

    }

    /**
     * Same tiering as the other cluster jobs: 50,000,000 cells give max(4, 5)=5, 500,000,000 give
     * max(10, 25)=25, 2,000,000,000 give max(50, 20)=50, and 20,000,000,000 give 200.
     */
    private static int getInstanceCount4EMCluster(long nonZeroNumber) {
        int NUMBER_PER_NODE = 100000000;
        if (nonZeroNumber <= NUMBER_PER_NODE / 10) {
            return 1;
        } else if (nonZeroNumber <= NUMBER_PER_NODE && nonZeroNumber > NUMBER_PER_NODE / 10) {
            return (int) Math.max(4, nonZeroNumber / (NUMBER_PER_NODE / 10));
        } else if (nonZeroNumber <= NUMBER_PER_NODE * 10 && nonZeroNumber > NUMBER_PER_NODE) {
            return (int) Math.max(10, nonZeroNumber / (NUMBER_PER_NODE / 5));
        } else if (nonZeroNumber <= (long) NUMBER_PER_NODE * 100 && nonZeroNumber > NUMBER_PER_NODE * 10) {
            return (int) Math.max(50, nonZeroNumber / (NUMBER_PER_NODE / 1));
        } else {
            return (int) (nonZeroNumber / (NUMBER_PER_NODE / 1));
        }
    }

}

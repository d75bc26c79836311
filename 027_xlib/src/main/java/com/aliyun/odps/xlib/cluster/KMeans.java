/*
 * Runs k-means as a synchronous MPI job over either table or matrix-format input. The short train
 * overload forwards to the full one with no listener. The full train defaults and checks feature
 * indices, detects the input format, and validates center count, loop, accuracy and an optional
 * initial center table. It builds descriptors for per-row cluster assignment, centers and
 * per-cluster counts, and joins them into one space-separated parameter string.
 * getInstanceCount4Kmeans sizes the job, and a non-SUCCESS status raises an exception.
 */
package com.aliyun.odps.xlib.cluster;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsDataFormat;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;

import java.util.ArrayList;

public class KMeans {
    /**
     * Constant names are emitted by toString into the job parameters, so renaming one changes what
     * the job receives.
     */
    public enum DistanceType {
        euclidean, cityblock, cosine
    }

    /**
     * Only matrix requires an initial center table; the chosen name also goes into the parameters
     * through toString.
     */
    public enum InitCentersMethod {
        topk, sample, uniform, matrix, kmpp
    }

    static boolean printDetail = true;
    /**
     * Applied when train receives a null distanceType or a null initCentersMethod.
     */
    private static final KMeans.DistanceType defaultDistanceType = KMeans.DistanceType.euclidean;
    private static final KMeans.InitCentersMethod defaultInitCentersMethod = KMeans.InitCentersMethod.sample;

    /**
     * @param inputTableName       输入数据表表名
     * @param selectedColsIndex    用于计算的特征列的index
     * @param selectedPartitions   用于计算的分区
     * @param centerCount          中心点数量
     * @param loop                 迭代次数
     * @param accuracy             精度
     * @param distanceType         距离度量方式，默认欧式距离
     * @param initCenterTableName  指定中心点的表格，选择矩阵初始化方式后需要此项
     * @param initCentersMethod    中心点初始化方式，默认随机抽取
     * @param appendColsIndex      结果中额外添加的列index
     * @param idxTableName         结果表表名，记录每行数据所属的cluster
     * @param centerTableName      中心点表名
     * @param clusterCountTableName 每个类中元素个数的表名
     * @throws Exception
     */
    public static void train(String inputTableName, int[] selectedColsIndex, String[] selectedPartitions,
                             int centerCount, int loop, double accuracy, KMeans.DistanceType distanceType, String initCenterTableName,
                             KMeans.InitCentersMethod initCentersMethod, int[] appendColsIndex,
                             String idxTableName, String centerTableName, String clusterCountTableName) throws Exception {
        // Delegates with a null JobEventListener, which the full overload passes on to MPIExecutor
        // as is.
        train(inputTableName, selectedColsIndex, selectedPartitions,
                centerCount, loop, accuracy, distanceType, initCenterTableName,
                initCentersMethod, appendColsIndex, idxTableName,
                centerTableName, clusterCountTableName, null);
    }


    public static void train(String inputTableName, int[] selectedColsIndex, String[] selectedPartitions,
                             int centerCount, int loop, double accuracy, KMeans.DistanceType distanceType, String initCenterTableName,
                             KMeans.InitCentersMethod initCentersMethod, int[] appendColsIndex,
                             String idxTableName, String centerTableName, String clusterCountTableName, JobEventListener jel) throws Exception {
        OdpsTable ot = new OdpsTable(inputTableName);
        // A null or empty index array means every column, 0..colNum-1, and each of those must then
        // be Double.
        if (selectedColsIndex == null || selectedColsIndex.length == 0) {
            selectedColsIndex = new int[ot.getColNum()];
            for (int i = 0; i < ot.getColNum(); i++) {
                selectedColsIndex[i] = i;
            }
        }
        Class[] colTypes = ot.getTypes();
        for (int i = 0; i < selectedColsIndex.length; i++) {
            int j = selectedColsIndex[i];
            // Indices must lie in 0..colNum-1 and point at Double columns; the check runs before
            // any job setup.
            if (j < 0 || j > ot.getColNum() - 1) {
                throw new Exception("selectedCols index error!");
            }
            if (colTypes[j] != Double.class) {
                throw new Exception("selectedCols only support double type!");
            }
        }

        // This first descriptor is opened only to read the format. For TABLE input it is replaced
        // by one restricted to the chosen partitions and columns; other formats keep the
        // whole-input descriptor and drop any append columns.
        OdpsInputData inputTableJson = new OdpsInputData(inputTableName, true);
        OdpsDataFormat format = inputTableJson.getFormat();
        if (format == OdpsDataFormat.TABLE) {
            inputTableJson = new OdpsInputData(inputTableName,
                    selectedPartitions, selectedColsIndex);
            if (appendColsIndex != null && appendColsIndex.length >= 1024) {
                throw new Exception("The size of append columns should less than 1024.");
            }
        } else {
            appendColsIndex = new int[0];
        }

        if (inputTableJson.getRowSize() <= 1) {
            throw new Exception("input table row size should be greater than 1!");
        }

        // centerCount lies in 1..10000 inclusive, and centers times feature columns may not exceed
        // 50,000,000: 10000 centers with 5000 columns pass, while 5001 columns throw.
        if (centerCount < 1 || centerCount > 10000) {
            throw new Exception("centerCount should be greater than 1 and less than 10000!");
        }
        if (centerCount * inputTableJson.getColSize() > 5000 * 10000) {
            throw new Exception("Centroid data is too big!");
        }
        // There must be at least as many rows as centers, on top of the two-row minimum above.
        if (centerCount > inputTableJson.getRowSize()) {
            throw new Exception("centerCount should be less than input row size !");
        }
        if (loop < 1 || loop > 100000) {
            throw new Exception("loop should between 1 to 100000!");
        }
        // Zero accuracy is accepted; only negative values are refused.
        if (accuracy < 0) {
            throw new Exception("accuracy should be greater than 0.0!");
        }
        if (distanceType == null) {
            distanceType = defaultDistanceType;
        }
        if (initCentersMethod == null) {
            initCentersMethod = defaultInitCentersMethod;
        }
        boolean hasInitTable = false;
        // Only the matrix method uses an initial center table, and its name must then be non-null
        // and non-empty.
        if (initCentersMethod == KMeans.InitCentersMethod.matrix) {
            hasInitTable = true;
        }
        if (hasInitTable &&
                (initCenterTableName == null || initCenterTableName.isEmpty())) {
            throw new Exception("initCenterTableName is empty!");
        }
        OdpsInputData initCenterTable = null;
        if (hasInitTable) {
            // For TABLE input the initial centers need one row per center and one column per
            // selected feature index. In the other format, the column count is compared with the
            // input descriptor's instead.
            if (format == OdpsDataFormat.TABLE) {
                initCenterTable = new OdpsInputData(initCenterTableName);
                if (initCenterTable.getRowSize() != centerCount) {
                    throw new Exception("initCenterTable row size error!");
                }
                if (initCenterTable.getColSize() != selectedColsIndex.length) {
                    throw new Exception("initCenterTable col size error!");
                }
            } else {
                initCenterTable = new OdpsInputData(initCenterTableName, true);
                if (initCenterTable.getRowSize() != centerCount) {
                    throw new Exception("initCenterTable row size error!");
                }
                if (initCenterTable.getColSize() != inputTableJson.getColSize()) {
                    throw new Exception("initCenterTable col size error!");
                }
            }
        }

        ArrayList<String> cols4Append = new ArrayList<String>();
        ArrayList<Class> types4Append = new ArrayList<Class>();
        // Append columns keep their source names and types, looked up by index in the input table,
        // and cluster_index is always added last: indices [0, 2] yield columns 0 and 2 followed by
        // cluster_index.
        if (appendColsIndex != null && appendColsIndex.length > 0) {
            for (int i = 0; i < appendColsIndex.length; i++) {
                cols4Append.add(ot.getColNames()[appendColsIndex[i]]);
                types4Append.add(ot.getTypes()[appendColsIndex[i]]);
            }
        }

        cols4Append.add("cluster_index");
        types4Append.add(Long.class);

        OdpsOutputData idx = new OdpsOutputData(idxTableName,
                cols4Append.toArray(new String[0]), types4Append.toArray(new Class[0]));

        OdpsOutputData center;
        // Table centers are named after the selected feature columns in inputTableJson's order and
        // typed Double; otherwise centers are written in matrix format.
        if (format == OdpsDataFormat.TABLE) {
            String[] cols = new String[(int) inputTableJson.getColSize()];
            Class[] types = new Class[(int) inputTableJson.getColSize()];
            for (int i = 0; i < inputTableJson.getColSize(); i++) {
                cols[i] = ot.getColNames()[inputTableJson.getSelectedColsIndex()[i]];
                types[i] = Double.class;
            }
            center = new OdpsOutputData(centerTableName, cols, types);
        } else {
            center = new OdpsOutputData(centerTableName, OdpsDataFormat.MATRIX);
        }

        // A single Long column, cluster_count, for the per-cluster sizes.
        OdpsOutputData clusterCount = new OdpsOutputData(clusterCountTableName,
                new String[]{"cluster_count"}, new Class[]{Long.class});


        // Eleven tokens are joined by single spaces in a fixed order: input, assignment, centers,
        // counts, initial centers or defaultEmpty, centerCount, loop, accuracy, distance, init
        // method, and append input or defaultEmpty. Reordering shifts every later value into a
        // different position.
        StringBuilder parameters = new StringBuilder();
        parameters.append(inputTableJson.toJson());
        parameters.append(" ");
        parameters.append(idx.toJson());
        parameters.append(" ");
        parameters.append(center.toJson());
        parameters.append(" ");
        parameters.append(clusterCount.toJson());
        parameters.append(" ");
        if (hasInitTable) {
            parameters.append(initCenterTable.toJson());
            parameters.append(" ");
        } else {
            parameters.append("defaultEmpty");
            parameters.append(" ");
        }
        parameters.append(centerCount);
        parameters.append(" ");
        parameters.append(loop);
        parameters.append(" ");
        parameters.append(accuracy);
        parameters.append(" ");
        parameters.append(distanceType.toString());
        parameters.append(" ");
        parameters.append(initCentersMethod.toString());
        // Append columns get their own descriptor over the same partitions, only for TABLE input
        // with at least one index; every other case sends defaultEmpty.
        if (appendColsIndex != null && appendColsIndex.length > 0 && format == OdpsDataFormat.TABLE) {
            if (appendColsIndex.length >= 1024) {
                throw new Exception("The size of append columns should less than 1024.");
            }
            OdpsInputData appendTableJson = new OdpsInputData(inputTableName,
                    selectedPartitions, appendColsIndex);
            parameters.append(" ");
            parameters.append(appendTableJson.toJson());
        } else {
            parameters.append(" ");
            parameters.append("defaultEmpty");
        }
        String[] calcResult = new String[1];
        // Sized from feature columns times rows; more than 2000 instances aborts before
        // submission.
        int instance = getInstanceCount4Kmeans(inputTableJson.getColSize()*inputTableJson.getRowSize());
        if (instance > 2000) {
            throw new Exception("input table is too big!");
        }
        // calcResult is printed after the call, but the exception on a non-SUCCESS status carries
        // only the status.
        Instance.TaskStatus result = MPIExecutor.syncExec("kmeans",
                parameters.toString(), 100, 2500, instance,
                "package://odps_xlib_mpi_matrix/mpikmeansexe",
                calcResult, jel, null);
        System.out.println("calcResult:" + calcResult[0]);
        if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception("job did not succeed, Status:" + result.getStatus());
        }
    }


    /**
     * Cell counts are tiered with integer division and floors: 8,000,000 gives 1, 60,000,000 gives
     * max(4, 6)=6, 300,000,000 gives max(10, 15)=15, and 2,000,000,000 gives max(50, 20)=50.
     * Beyond 10,000,000,000 the count is cells/100,000,000, so the 2000 limit is crossed just
     * above 200,000,000,000 cells.
     */
    private static int getInstanceCount4Kmeans(long nonZeroNumber) {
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

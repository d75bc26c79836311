/*
 * Trains and predicts ARIMA time-series models for each group. `train` packs p, d and q into a
 * parameter string. It then describes the three input columns and an output model table with
 * columns groupid, model and modelinfo, and passes both descriptions to `RWrapper.exec`. `predict`
 * reads those three columns back from a model table and describes a result table with groupid,
 * seq, value and valuese. It then builds a map-only job sized from the model row count and the
 * number of steps, and blocks until the job ends. Cancellation or failure is reported by throwing.
 */
package com.aliyun.odps.xlib.timeseries;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.util.XLibConstant;

/**
 * Arima算法，用以对序列数据进行建模。 Arima(差分自回归移动平均模型,Autoregressive Integrated
 * Moving Average Model)是统计学
 * 中一种用来拟合时间序列数据的模型。
 *
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Arima {

    /**
     * 训练arima模型 所需参数p d q
     * 输入表需要只有3个字段，按顺序为groupid、序列号seqcolname、序列值valuecolname，
     *
     * @param inputTableName   输入表，见说明
     * @param inputPartitions  输入表读取分区
     * @param groupColName           分组id列名
     * @param seqColName        序列号列名
     * @param valueColName     序列值列名
     * @param p                模型参数p
     * @param d                模型参数d
     * @param q                模型参数q
     * @param outputTableName  输出模型表，见说明
     * @throws Exception
     *             输出模型表字段为 groupid、model、modelinfo
     */

    public static void train(String inputTableName, String[] inputPartitions, String groupColName, String seqColName,
                             String valueColName, int p, int d, int q, String outputTableName) throws Exception {
        // Comma-separated order p,d,q, so p=2, d=1, q=1 gives "2,1,1".
        String parameters = String.valueOf(p) + "," + String.valueOf(d) + "," + String.valueOf(q);
        // The input is read as exactly these three columns, in the order group, sequence, value.
        OdpsInputData oid = new OdpsInputData(inputTableName, inputPartitions, new String[]{groupColName,
                seqColName, valueColName});
        String[] colsName = new String[3];
        colsName[0] = "groupid";
        colsName[1] = "model";
        colsName[2] = "modelinfo";
        Class[] types = new Class[3];
        // The output groupid column takes the Java class of the input group column, so group ids
        // keep their type.
        types[0] = new OdpsTable(inputTableName).getColClassByName(groupColName);
        types[1] = String.class;
        types[2] = String.class;
        // The cast null selects the constructor overload that takes a partition array, with no
        // partitions given.
        OdpsOutputData ood = new OdpsOutputData(outputTableName, (String[]) null, colsName, types);
        // Passes the input row count together with the parameter string and both table
        // descriptions.
        RWrapper.exec("arima_train", parameters, oid.toJson(), ood.toJson(), "arima_train", oid.getRowSize());
    }

    /**
     * 预测 Arima 模型， 输入model data
     *
     * @param modelTableName        模型表名.
     * @param predictresultTableName 预测的结果.
     * @param predictstep           预测几期数据.
     * @param outputPartition       保存到哪个分区 ，为空时保存到非分区表
     * @throws Exception
     *             输出预测表表字段为 groupid 序号 seq 预测序列值 value 预测带宽 valuese
     */

    public static void predict(String modelTableName, String predictresultTableName, int predictstep, String outputPartition)
            throws Exception {

        // Reads the model by the fixed names that `train` writes, so the model table must have
        // these columns.
        OdpsInputData oid = new OdpsInputData(modelTableName, null, new String[]{"groupid", "modelinfo", "model"});
        String[] colsName = new String[4];
        colsName[0] = "groupid";
        colsName[1] = "seq";
        colsName[2] = "value";
        colsName[3] = "valuese";
        Class[] types = new Class[4];
        // The result groupid column copies its type from the model table's groupid column.
        types[0] = new OdpsTable(modelTableName).getColClassByName("groupid");
        types[1] = Long.class;
        types[2] = Double.class;
        types[3] = Double.class;
        String[] outputPartitions = new String[1];
        outputPartitions[0] = outputPartition;

        OdpsOutputData ood = null;
        // A non-empty partition means the output is described with that partition. If the
        // partition is null or empty, it is normalised to "", so the map parameter below always
        // gets a string.
        if (null != outputPartition && !outputPartition.isEmpty()) {
            ood = new OdpsOutputData(predictresultTableName, outputPartitions, colsName, types);
        } else {
            outputPartition = "";
            ood = new OdpsOutputData(predictresultTableName, colsName, types);
        }
        // Estimate: model rows × steps × 100 × 8 × 3. For example, 10 groups and 5 steps give
        // 10×5×100×8×3 = 120,000 bytes.
        long dataSize = oid.getRowSize() * predictstep * 100 * 8 * 3;
        int instanceCount = ResourceEstimator.getInstanceNum(dataSize, true);
        // The instance count is capped at 20000, as in the other jobs.
        if (instanceCount > 20000)
            instanceCount = 20000;
        int usageCPU = 100;
        int usageMemory = 2048;

        FuxiJobNode mj = new FuxiJobNode();
        mj.Name = "ArimaPredict";
        // Only a MapTask is registered and no pipe is defined, so this job has no reduce stage.
        FuxiTaskNode mapTask = new FuxiTaskNode();
        mapTask.Parameters.put("InputTable", oid.toJson());
        mapTask.Parameters.put("OutputTable", ood.toJson());
        mapTask.Parameters.put("InstanceCount", String.valueOf(instanceCount));
        mapTask.Parameters.put("outputPartition", outputPartition);
        mapTask.InstanceCount = instanceCount;
        mapTask.ExecutableUri = "package://odps_xlib_mrd_c/rworker2";
        mapTask.Resource.CPU = usageCPU;
        mapTask.Resource.Memory = usageMemory;
        mapTask.RetryTimes = 1;
        mapTask.TaskWorkerClassName = "ArimaPredictMapTask";
        mapTask.Parameters.put("/SetLimit/core", "unlimited");
        // The number of prediction steps reaches the worker as a decimal string.
        mapTask.Parameters.put("predictNumberStr", predictstep + "");
        mj.Description.Tasks.put("MapTask", mapTask);

        // One-element out-parameter whose first entry is appended to the failure message.
        String[] calcResult = new String[1];
        String json = XLibConstant.GSON.toJson(mj);
        Instance.TaskStatus result = XLibExecutor.syncExec(new MRJson(json), calcResult);
        // Only SUCCESS returns normally. A cancelled job or any other status throws.
        if (Instance.TaskStatus.Status.CANCELLED == result.getStatus()) {
            throw new Exception("job is cancelled");
        } else if (Instance.TaskStatus.Status.SUCCESS == result.getStatus()) {
        } else {
            throw new Exception("job is failed " + calcResult[0]);
        }
    }
}

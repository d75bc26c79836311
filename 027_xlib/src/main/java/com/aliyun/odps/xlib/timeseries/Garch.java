/*
 * Trains and predicts GARCH models for each group. `train` packs p and q into a parameter string,
 * describes the group, sequence and value input columns and a model table with columns groupid,
 * model and modelinfo, and hands off to `RWrapper.exec`. `predict` describes the data to score,
 * the whole model table, and a result table with groupid, seqence, positive and negative. It then
 * calls `exec`. `exec` sizes the job from both row counts and builds map instances that all
 * receive the input, model and output descriptions. These are piped to one reduce instance, which
 * also receives the output partition. The job runs synchronously, and cancellation or failure
 * throws.
 */
package com.aliyun.odps.xlib.timeseries;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiPipeNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.util.XLibConstant;

public class Garch {
    /**
     * 训练GARCH模型 所需参数p q inputTableName:输入表 读取分组id列、序列号列、序列值列，
     * outputTableName:输出模型表
     *
     */
    public static void train(String inputTableName, String[] inputPartitions, String groupColName, String seqColName,
                             String valueColName, int p, int q, String outputTableName) throws Exception {
        // Pipe-separated, unlike the comma form in Arima, so p=1 and q=1 give "1|1".
        String parameters = String.valueOf(p) + "|" + String.valueOf(q);
        OdpsInputData oid = new OdpsInputData(inputTableName, inputPartitions, new String[]{groupColName,
                seqColName, valueColName});
        String[] colsName = new String[3];
        colsName[0] = "groupid";
        colsName[1] = "model";
        colsName[2] = "modelinfo";
        Class[] types = new Class[3];
        types[0] = new OdpsTable(inputTableName).getColClassByName(groupColName);
        types[1] = String.class;
        types[2] = String.class;
        // The cast null picks the overload that takes a partition array, so no output partition is
        // set here.
        OdpsOutputData ood = new OdpsOutputData(outputTableName, (String[]) null, colsName, types);
        // The input row count goes along with the parameters and both table descriptions.
        RWrapper.exec("garch_train", parameters, oid.toJson(), ood.toJson(),  "garch_train", oid.getRowSize());
    }

    /**
     * 预测模型 modelTableName:模型表 predictTableName:输入表，读取分组id列、序列号列、序列值列
     * outputTableName:预测结果表
     *
     * @throws Exception
     *             输出预测表表字段为： groupid 分组id seqence 序号
     *             positive 预测正误差 negative 预测负误差
     */
    public static void predict(String modelTableName, String predictTableName, String[] predictPartitions, String groupColName, String seqColName,
                               String valueColName, String outputTableName, String outputPartition) throws Exception {
        // The data to score is read as three columns in the order group, sequence, value.
        OdpsInputData oid = new OdpsInputData(predictTableName, predictPartitions, new String[]{groupColName,
                seqColName, valueColName});
        // The model table is described without a column list.
        OdpsInputData oid_model = new OdpsInputData(modelTableName);
        String[] colsName = new String[4];
        colsName[0] = "groupid";
        colsName[1] = "seqence";
        colsName[2] = "positive";
        colsName[3] = "negative";
        Class[] types = new Class[4];
        // The groupid and seqence output types copy the predict table's group and sequence column
        // classes.
        OdpsTable otable = new OdpsTable(predictTableName);
        types[0] = otable.getColClassByName(groupColName);
        types[1] = otable.getColClassByName(seqColName);
        types[2] = Double.class;
        types[3] = Double.class;
        // No partition is attached to the output description; `outputPartition` reaches the reduce
        // task separately through `exec`.
        OdpsOutputData ood = new OdpsOutputData(outputTableName, (String[]) null, colsName, types);
        // Both row counts are passed so that the size estimate covers the scored data and the
        // model together.
        exec(oid_model.toJson(), oid.toJson(), ood.toJson(), outputPartition, "garch_predict", oid.getRowSize(), oid_model.getRowSize());
    }

    private static void exec(String modelTableJson, String inputTableJson, String outputTableJson, String outputPartition,
                             String jobName, long inputRow, long modelRow) throws Exception {
        // For example, 1,000 input rows and 10 model rows give 1,010 × 3 × 8 = 24,240 bytes.
        long dataSize = (inputRow + modelRow) * 3 * 8;//按3列、每值8字节估算数据量
        int instanceCount = ResourceEstimator.getInstanceNum(dataSize, false);
        // The map instance count is capped at 20000.
        if (instanceCount > 20000)
            instanceCount = 20000;
        int usageCPU = 100;
        int usageMemory = 2048;
        FuxiJobNode mj = new FuxiJobNode();
        mj.Name = jobName;
        FuxiTaskNode mapTask = new FuxiTaskNode();
        // Each map instance gets all three table descriptions under the keys InputTable,
        // ModelTable and OutTable.
        mapTask.Parameters.put("InputTable", inputTableJson);
        mapTask.Parameters.put("ModelTable", modelTableJson);
        mapTask.Parameters.put("OutTable", outputTableJson);
        mapTask.Parameters.put("InstanceCount", String.valueOf(instanceCount));
        mapTask.InstanceCount = instanceCount;
        mapTask.ExecutableUri = "package://odps_xlib_mrd_c/rworker2";
        mapTask.Resource.CPU = usageCPU;
        mapTask.Resource.Memory = usageMemory;
        mapTask.RetryTimes = 1;
        mapTask.TaskWorkerClassName = "RGroupDataModelMapTask";
        mapTask.Parameters.put("/SetLimit/core", "unlimited");

        FuxiTaskNode reduceTask = new FuxiTaskNode();
        // The reduce task gets the same three descriptions as the map task, plus the output
        // partition.
        reduceTask.Parameters.put("InputTable", inputTableJson);
        reduceTask.Parameters.put("OutTable", outputTableJson);
        reduceTask.Parameters.put("ModelTable", modelTableJson);
        reduceTask.Parameters.put("InstanceCount", String.valueOf(instanceCount));
        // A null partition becomes "" so the Partition parameter is always a string; a non-null
        // value is passed unchanged.
        if (outputPartition == null)
            outputPartition = "";
        reduceTask.Parameters.put("Partition", outputPartition);
        // A single reduce instance receives all map output through the pipe below.
        reduceTask.InstanceCount = 1;
        reduceTask.ExecutableUri = "package://odps_xlib_mrd_c/rworker2";
        reduceTask.Resource.CPU = usageCPU;
        reduceTask.Resource.Memory = usageMemory;
        reduceTask.RetryTimes = 1;
        reduceTask.TaskWorkerClassName = "RGroupDataModelReduceTask";
        mj.Description.Tasks.put("MapTask", mapTask);
        mj.Description.Tasks.put("ReduceTask", reduceTask);
        // The pipe's access point prefixes must match the "MapTask" and "ReduceTask" keys
        // registered just above.
        mj.Description.Pipes = new FuxiPipeNode[1];
        mj.Description.Pipes[0] = new FuxiPipeNode();
        mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
        mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
        mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

        // 启动任务并等待结果
        String[] calcResult = new String[1];
        // The whole job description, tasks and pipe together, is serialised to JSON with the
        // shared Gson instance for submission.
        String json = XLibConstant.GSON.toJson(mj);
        Instance.TaskStatus result = XLibExecutor.syncExec(new MRJson(json), calcResult);
        // Only SUCCESS returns normally. On failure, the first entry of `calcResult` is added to
        // the exception message.
        if (Instance.TaskStatus.Status.CANCELLED == result.getStatus()) {
            throw new Exception("job is cancelled");
        } else if (Instance.TaskStatus.Status.SUCCESS == result.getStatus()) {
        } else {
            throw new Exception("job is failed " + calcResult[0]);
        }
    }
}

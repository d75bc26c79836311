/*
 * Computes word-to-word similarity from a table of trained word vectors by launching one map-only
 * job and waiting for its status. The full calc checks the table names, reads the input schema and
 * data, and derives a three-column output layout from the first input column's name. It sizes the
 * job through MRResourceEstimater and packs table JSON, the function name and topN into a job
 * description built by getFuxiJobJson. The short overload forwards a null listener, and the full
 * one hands the listener to XLibExecutor.syncExec.
 */
package com.aliyun.odps.xlib.nlp;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.util.XLibConstant;

/**
 * word2vec算法相关拓展应用，计算词之间的相似度<br>
 * 数据输入：word2vec训练好的词与向量<br>
 * 数据输出：词对及其相似度<br>
 *
 */
public class Word2VecDistance {

    /**
     * 根据word2vec训练好的词向量计算词之间的相似度
     *
     * @param inputTableName
     *            输入词表
     * @param inputPartitions
     *            输入词表对应分区
     * @param outputTableName
     *            输出的相似度表
     * @param outputPartition
     *            输出的相似度表的分区
     * @param function
     *        计算任务使用的函数
     * @param topN
     *        输出前n个关系
     *
     * @throws Exception
     */
    public static void calc(String inputTableName, String[] inputPartitions, String function, int topN, String outputTableName, String outputPartition)
            throws Exception {
        // Same arguments, with a null listener.
        calc(inputTableName, inputPartitions, function, topN, outputTableName, outputPartition, null);
    }

    /**
     * 根据word2vec训练好的词向量计算词之间的相似度
     *
     * @param inputTableName
     *            输入词表
     * @param inputPartitions
     *            输入词表对应分区
     * @param outputTableName
     *            输出的相似度表
     * @param outputPartition
     *            输出的相似度表的分区
     * @param function
     *        计算任务使用的函数
     * @param topN
     *        输出前n个关系
     * @param jel
     *            JobEventListener listener
     * @throws Exception
     */
    public static void calc(String inputTableName, String[] inputPartitions, String function, int topN, String outputTableName,
            String outputPartition, JobEventListener jel) throws Exception {
        // Serves as the job name in the description and as the prefix of the failure message.
        String jobName = "word2vec_mr";
        if (null == inputTableName || inputTableName.isEmpty()) {
            throw new Exception("inputTableName is null or empty!");
        }
        if (null == outputTableName || outputTableName.isEmpty()) {
            throw new Exception("outputTableName is null or empty!");
        }


        // The schema is read before any data, so a table without columns fails before rows are
        // counted. The column names later decide the output column names.
        OdpsTable inTable = new OdpsTable(inputTableName);
        Class[] colTypes = inTable.getTypes();
        String[] colNames = inTable.getColNames();
        if (null == colNames || colNames.length == 0) {
            throw new Exception("inputTableName's column number is zero!");
        }

        // 输入数据获取
        OdpsInputData inputTableData = new OdpsInputData(inputTableName, inputPartitions);
        if (inputTableData.getRowSize() <= 0) {
            throw new Exception(inputTableName + " does not have data!");
        }
        String inputTableJson = inputTableData.toJson();

        // 输出表数据获取
        String outputTableJson = getOutputTableJson(colNames, colTypes, outputTableName, outputPartition);
        // The empty URI goes only to the resource estimate; the task node's executable is fixed
        // inside getFuxiJobJson.
        String executableUri = "";

        // 获取计算资源
        MRResourceEstimater.MRResource resource = MRResourceEstimater.calc(inputTableData, 0, executableUri);
        int instanceCount = resource.instanceCount;
        int usageMemory = resource.usageMemory;
        // No more instances than rows. For example, an estimate of 10 with 3 rows gives 3. The
        // cast is exact because the value is below an int.
        if (inputTableData.getRowSize() < instanceCount) {
            instanceCount = (int) inputTableData.getRowSize();
        }

        System.out.println("instanceCount: " + instanceCount);
        System.out.println("usageMemory: " + usageMemory);

        // running start
        String fuxiJobJson = getFuxiJobJson(jobName, executableUri, instanceCount, usageMemory, inputTableJson, outputTableJson, outputPartition, function, topN);
        MRJson jsonMR = new MRJson(fuxiJobJson);
        String[] calcResult = new String[1];
        // The listener is passed through, and calcResult[0] supplies the text of the failure
        // message below.
        Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jel);

        if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
            throw new Exception(jobName + "@Run Failed : " + calcResult[0]);
        }
        // running end
    }

    /**
     * Builds a job with a single task under the key MapTask, using 100 CPU, the estimated memory,
     * 3 retries, the worker class and the instance count. The parameters map carries the table
     * JSON, the partition (possibly null), a core-limit setting, the function and topN, and the
     * whole node is serialized with Gson.
     */
    private static String getFuxiJobJson(String jobName, String executableUri, int instanceCount, int usageMemory, String inputTableJson, String outputTableJson,
            String outputPartition, String function, int topN) throws Exception {
        String taskWorkerClassName = "Word2VecPredictMapTask";
        String MapTask = "MapTask";
        String InputTableJson = "InputTableJson";
        String OutputTableJson = "OutputTableJson";
        String InstanceCount = "InstanceCount";
        String OutputPartition = "OutputPartition";
        String Function = "Function";
        String TopN = "topN";
        int usageCPU = 100;
        FuxiJobNode fjn = new FuxiJobNode();
        fjn.Name = jobName;

        FuxiTaskNode taskNode = new FuxiTaskNode();
        taskNode.ExecutableUri = "package://odps_xlib_mrd_b/word2vec_mr";
        taskNode.Resource.CPU = usageCPU;
        taskNode.Resource.Memory = usageMemory;
        taskNode.RetryTimes = 3;
        taskNode.TaskWorkerClassName = taskWorkerClassName;
        taskNode.InstanceCount = instanceCount;
        taskNode.Parameters.put(InputTableJson, inputTableJson);
        taskNode.Parameters.put(OutputTableJson, outputTableJson);
        // The instance count goes in as a number, while topN below is converted to a string first.
        taskNode.Parameters.put(InstanceCount, instanceCount);
        taskNode.Parameters.put(OutputPartition, outputPartition);
        taskNode.Parameters.put("/SetLimit/core", "unlimited");
        taskNode.Parameters.put(Function, function);
        taskNode.Parameters.put(TopN, String.valueOf(topN));

        fjn.Description.Tasks.put(MapTask, taskNode);

        return XLibConstant.GSON.toJson(fjn);
    }

    /**
     * Output columns are the first input column's name with "1" and "2" appended, plus similar,
     * typed String, String and Double. For example, input column word gives word1, word2, similar.
     * A null or empty partition gives an unpartitioned description.
     */
    private static String getOutputTableJson(String[] colNames, Class[] colTypes, String outputTableName, String outputPartition) throws Exception {
        if (null == outputTableName || outputTableName.isEmpty()) {
            throw new Exception("outputTableName is null!");
        }
        int cols = 3;
        String[] outColNames = new String[cols];
        Class[] outColTypes = new Class[cols];
        outColNames[0] = colNames[0]+"1";
        outColNames[1] = colNames[0]+"2";
        outColNames[2] = "similar";
        outColTypes[0] = String.class;
        outColTypes[1] = String.class;
        outColTypes[2] = Double.class;
        OdpsOutputData outputTableJson = null;
        if (null == outputPartition || outputPartition.isEmpty()) {
            outputTableJson = new OdpsOutputData(outputTableName, outColNames, outColTypes);
        } else {
            // A non-empty partition string is wrapped as the single element of the partition
            // array.
            outputTableJson = new OdpsOutputData(outputTableName, new String[] { outputPartition }, outColNames, outColTypes);
        }

        if (null == outputTableJson) {
            throw new Exception("outputTableJson is null!");
        }
        return outputTableJson.toJson();
    }

}

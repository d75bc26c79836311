/*
 * Runs a text normalization job over chosen string columns of a table and writes the normalized
 * values to an output table, optionally joined with original input columns. The public entry
 * validates tables and columns, then fills defaults for the rule list and the output column names.
 * It then builds two JSON descriptions: the input table via OdpsInputData and an all-String output
 * table via getOutputTableJson. getFuxiJobJson wraps these, with instance and memory figures, into
 * a single map-task job that XLibExecutor runs. When append columns are requested, the job writes
 * to a temporary table; DataTools.appendColumns merges that table with the input's append columns
 * into the final table, and the temporary table is then dropped.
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
import com.aliyun.odps.xlib.dataproc.DataTools;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * NLP 归一组件(Normalizer)
 * <p>
 * 对输入表中选定的文本列按归一化规则(normalizeTypes)进行归一，
 * 未指定规则时缺省为 NORMAL_DIGIT_CHAR、L2U、S2D、T2S，规则最多5条。
 */
public class Normalizer {


    /**
     * 功能：对文本表进行归一类型的预测
     *
     * @param inputTableName        输入表
     * @param inputPartitions       输入表的分区名
     * @param selectedColNames      要进行文本归一的colName
     * @param normalizeTypes        归一化规则
     * @param outputTableName       结果表(由输入表中的原始数据和预测结果数据构成)
     * @param outputPartition       结果表的分区名
     * @param appendColNames        需要并入结果表的原始列名
     * @param outputColNames        部分预测的列名
     * @throws java.lang.Exception
     */
    public static void normalize(String inputTableName, String[] inputPartitions,
                                 String[] selectedColNames, String[] normalizeTypes,
                                 String outputTableName, String outputPartition,
                                 String[] appendColNames, String[] outputColNames)
            throws Exception {
        // Delegates with a null listener, so callers that do not track job events get the same
        // validation and execution path.
        normalize(inputTableName, inputPartitions, selectedColNames, normalizeTypes,
                outputTableName, outputPartition,
                appendColNames, outputColNames, null);

    }


    /**
     * 功能：对文本表进行归一类型的预测
     *
     * @param inputTableName        输入表
     * @param inputPartitions       输入表的分区名
     * @param selectedColNames      要进行文本归一的colName
     * @param normalizeTypes        归一化规则
     * @param outputTableName       结果表(由输入表中的原始数据和预测结果数据构成)
     * @param outputPartition       结果表的分区名
     * @param appendColNames        需要并入结果表的原始列名
     * @param outputColNames        部分预测的列名
     * @param jel                   作业事件监听类
     * @throws java.lang.Exception
     */
    public static void normalize(String inputTableName, String[] inputPartitions,
                                 String[] selectedColNames, String[] normalizeTypes,
                                 String outputTableName, String outputPartition,
                                 String[] appendColNames, String[] outputColNames,
                                 JobEventListener jel)
            throws Exception {

        // Used both as the job node's name and as the prefix of the failure message when the task
        // does not succeed.
        final String jobName = "nlp_normalizer_mr";

        //输入表和输出表是不能为空或空串
        if (null == inputTableName || inputTableName.isEmpty()) {
            throw new Exception("Normalizer predict: inputTableName is null or empty!");
        }
        if (null == outputTableName || outputTableName.isEmpty()) {
            throw new Exception("Normalizer predict: outputTableName is null or empty!");
        }

        OdpsTable inTable = new OdpsTable(inputTableName);

        //输入表的colName不能为0
        String[] colNames = inTable.getColNames();
        if (null == colNames || colNames.length == 0) {
            throw new Exception("Normalizer predict: inputTableName's column number is zero!");
        }

        //selectedColNames不能为0
        if (null == selectedColNames || selectedColNames.length == 0) {
            throw new Exception("Normalizer predict: selectedColNames's column number is zero!");
        }

        //检查selectedColNames的类型
        NLPUtil.checkType(inTable, selectedColNames);

        //normalizeTypes
        int normalizeTypeNum = 4;
        // Only a null or empty list gets the four default rules. A list of 1 to 5 entries is
        // forwarded unchanged, and its values are not checked in this method.
        if (null == normalizeTypes || normalizeTypes.length == 0) {
            normalizeTypes = new String[normalizeTypeNum];
            normalizeTypes[0] = "NORMAL_DIGIT_CHAR";
            normalizeTypes[1] = "L2U";
            normalizeTypes[2] = "S2D";
            normalizeTypes[3] = "T2S";
        } else if (normalizeTypes.length > 5) {
            throw new Exception("normalizeTypes number error: it's must be <= 5!");
        }

        // Always false in this method; it is only forwarded to DataTools.appendColumns in the
        // append step.
        boolean autoRenameCol = false;

        //如果outputColNames为空,则缺省为selectedColNames加后缀"_norm"
        if (null == outputColNames || outputColNames.length == 0) {
            outputColNames = new String[selectedColNames.length];
            for (int i = 0; i < selectedColNames.length; i++) {
                // For example, selected columns {title, body} give output columns {title_norm,
                // body_norm}.
                outputColNames[i] = selectedColNames[i] + "_norm";
            }
        } else {//否则outputColNames的长度必须和selectedColNames相等
            // Output names pair with selected columns by position, so both arrays must have the
            // same length.
            if (outputColNames.length != selectedColNames.length) {
                throw new Exception("Normalizer predict: segmentColNames.length not equal selectedColNames.length!");
            }
        }

        //如果 appendColNames 为空, 在该节点输出到 outputTable 否则输出到临时表
        String tempOutputTableName = outputTableName;
        boolean isAppend = false;
        if (null != appendColNames && appendColNames.length > 0) {
            // The job reads only the selected columns, so results go to a session temp table that
            // is later combined with the input's append columns.
            tempOutputTableName = XLibSession.getTempTableName();
            isAppend = true;
            //appendColNames 和 outputColNames 不能重合
            for (int i = 0; i < appendColNames.length; i++) {
                for (int j = 0; j < outputColNames.length; j++) {
                    // Any exact match between an append column and an output column is rejected
                    // before the job starts, since the merged table would otherwise hold two
                    // columns with the same name.
                    if (appendColNames[i].equals(outputColNames[j])) {
                        throw new Exception("Normalizer predict: colName of segmentColNames is equal with colName of appendColNames!");
                    }
                }
            }
        }

        // Reads only the selected columns of the given partitions; its JSON form is what the map
        // task receives as InputTableJson.
        OdpsInputData inputTableData = new OdpsInputData(inputTableName, inputPartitions, selectedColNames);

        if (null == inputTableData || inputTableData.getRowSize() <= 0) {
            throw new Exception(inputTableName + " does not have data!");
        }

        String inputTableJson = inputTableData.toJson();
        // The output schema is built from outputColNames on either the temp table or the final
        // table, depending on the append decision above.
        String outputTableJson = getOutputTableJson(tempOutputTableName, outputColNames, outputPartition);

        // Instance count and per-instance memory come from this estimate on the input data; both
        // are copied into the task node.
        MRResourceEstimater.MRResource resource = MRResourceEstimater.calc(inputTableData, 0, "normalize");
        int instanceCount = resource.instanceCount;
        int usageMemory = resource.usageMemory;

        final String executableUri = "package://odps_xlib_mrd_b/nlp_normalizer_mr";
        String fuxiJobJson = getFuxiJobJson(normalizeTypes, jobName, executableUri, instanceCount, usageMemory,
                inputTableJson, outputTableJson, outputPartition);

        MRJson jsonMR = new MRJson(fuxiJobJson);

        // One-element array used as an out parameter: the executor places its message here, and
        // the failure exception includes it.
        String[] calcResult = new String[1];
        Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jel);
        // Any status other than SUCCESS aborts before the append step, so the final table is not
        // written from a failed job.
        if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
            throw new Exception(jobName + "@Run Failed : " + calcResult[0]);
        }


        //如果 appendColNames不为空, 就将结果join到 appendColNames
        if (isAppend) {
            // The input table comes first and the temp result second. selectCols and
            // inputPartitionsInfos are parallel lists in the same order, with null entries passed
            // for the temp table.
            String[] inputTableNames = {inputTableName, tempOutputTableName};
            List<String[]> selectCols = new ArrayList<String[]>();
            selectCols.add(appendColNames);
            selectCols.add(null);
            List<String[]> inputPartitionsInfos = new ArrayList<String[]>();
            inputPartitionsInfos.add(inputPartitions);
            inputPartitionsInfos.add(null);
            DataTools.appendColumns(inputTableNames, selectCols, inputPartitionsInfos, autoRenameCol, outputTableName, outputPartition);
            // The temp table is removed only after the merge returns; if appendColumns throws,
            // this line is not reached.
            OdpsTable.dropTempTable(tempOutputTableName);
        }
    }

    /**
     * Builds a job named jobName with a single task, keyed MapTask, that runs NormalizeMapTask
     * from executableUri. The task uses the given instance count and memory, a fixed CPU value and
     * a retry count of 3, and receives the table JSON and rules as parameters.
     */
    private static String getFuxiJobJson(String[] normalizeTypes, String jobName, String executableUri, int instanceCount, int usageMemory,
                                         String inputTableJson, String outputTableJson, String outputPartition) throws Exception {
        String taskWorkerClassName = "NormalizeMapTask";

        final String MapTask = "MapTask";
        final String InputTableJson = "InputTableJson";
        final String OutputTableJson = "OutputTableJson";
        final String InstanceCount = "InstanceCount";
        final String OutputPartition = "OutputPartition";
        final String NormalizeTypes = "NormalizeTypes";

        final int usageCPU = 100; //一个CPU即可
        FuxiJobNode fjn = new FuxiJobNode();
        fjn.Name = jobName;
        FuxiTaskNode taskNode = new FuxiTaskNode();
        taskNode.ExecutableUri = executableUri;
        taskNode.Resource.CPU = usageCPU;
        taskNode.Resource.Memory = usageMemory;
        taskNode.RetryTimes = 3;
        taskNode.TaskWorkerClassName = taskWorkerClassName;
        taskNode.InstanceCount = instanceCount;
        taskNode.Parameters.put(InputTableJson, inputTableJson);
        taskNode.Parameters.put(OutputTableJson, outputTableJson);
        // The instance count is set both on the task node and in its parameters, so the worker
        // receives it alongside the table JSON.
        taskNode.Parameters.put(InstanceCount, instanceCount);
        taskNode.Parameters.put(OutputPartition, outputPartition);
        taskNode.Parameters.put("/SetLimit/core", "unlimited");

        // Rules travel as a single JSON array string, e.g. ["L2U","T2S"], under one parameter key.
        taskNode.Parameters.put(NormalizeTypes, XLibConstant.GSON.toJson(normalizeTypes));

        fjn.Description.Tasks.put(MapTask, taskNode);

        return XLibConstant.GSON.toJson(fjn);
    }

    /**
     * Describes the output table for the task as one String-typed column per output name; for
     * example, {title_norm, body_norm} gives two String columns.
     */
    private static String getOutputTableJson(String outputTableName, String[] inputColNames, String outputPartition) throws Exception {
        if (null == outputTableName || outputTableName.isEmpty()) {
            throw new Exception("outputTableName is null!");
        }

        String[] colNames = inputColNames;


        Class[] colTypes = new Class[colNames.length];
        for (int i = 0; i < colNames.length; i++) {
            colTypes[i] = String.class;
        }

        //获得输出表的json表示(通过OdpsOutputData)
        OdpsOutputData outputTableJson = null;
        // A partition is attached only when it is non-empty; otherwise the table is described
        // without one.
        if (null != outputPartition && !outputPartition.isEmpty()) {
            outputTableJson = new OdpsOutputData(outputTableName,
                    new String[]{outputPartition}, colNames, colTypes);
        } else {
            outputTableJson = new OdpsOutputData(outputTableName, colNames, colTypes);
        }
        if (null == outputTableJson) {
            throw new Exception("outputTableJson is null!");
        }

        return outputTableJson.toJson();
    }
}

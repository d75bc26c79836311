/*
 * Computes TF-IDF over a table of document, word and count columns. It validates the arguments,
 * reads the input table's schema, builds a three-stage Fuxi job and runs it synchronously through
 * XLibExecutor. If the caller gives no positive document total, a COUNT(DISTINCT) SQL first writes
 * that total into a temporary table, and the code reads the value back and drops the table. The
 * job chains MapTask, DocWordTask and ReduceTask through pipes, and the reduce stage receives the
 * nine fixed output column types and names as JSON. Any validation or job failure is thrown as an
 * Exception.
 */
package com.aliyun.odps.xlib.nlp;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.io.OdpsTableReader;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiPipeNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.TableUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class TFIDF {
    /* inputTable: Doc列, Word列, 词频列
       outputTable: Doc, Word, tf, idf, tfidf, doc_total, doc_cnt, word_total, word_cnt */

    public static void calc(String inputTableName, String[] inputPartitions, String docColName, String wordColName,
            String countColName, String outputTableName, String outputPartition, String[] outputColNames)
            throws Exception {
        // Passing -1 makes the full overload treat the document total as unknown, so it is always
        // computed by SQL. No listener is passed, so that SQL step gets a null JobEventListener.
        long docTotal = -1;
        TFIDF.calc(inputTableName, inputPartitions, docColName, wordColName, countColName, docTotal,
                outputTableName, outputPartition, outputColNames, null);
    }

    /**
     * Full entry point. A docTotal above zero skips the distinct-count SQL, and any value of zero
     * or below triggers it. It returns nothing, so success is signaled only by not throwing.
     */
    public static void calc(String inputTableName, String[] inputPartitions, String docColName, String wordColName,
            String countColName, long docTotal, String outputTableName, String outputPartition,
            String[] outputColNames, JobEventListener jel)
            throws Exception {
        String jobName = "nlp_tf_idf_mr";
        //判断参数是否都不为空
        if (null == inputTableName || inputTableName.isEmpty()) {
            throw new Exception("inputTableName is null or empty!");
        }
        if (null == docColName || docColName.isEmpty()) {
            throw new Exception("docColName is null or empty!");
        }
        if (null == wordColName || wordColName.isEmpty()) {
            throw new Exception("wordColName is null or empty!!");
        }
        if (null == countColName || countColName.isEmpty()) {
            throw new Exception("countColName is null or empty!!");
        }
        if (null == outputTableName || outputTableName.isEmpty()) {
            throw new Exception("outputTableName is null or empty!");
        }
        // outputColNames may be null, in which case default names are built later. Otherwise it
        // must match the nine output columns one for one, so an empty array is rejected here too.
        if (null != outputColNames && outputColNames.length != 9) {
            throw new Exception("outputColNames.length error, must be 9!");
        }

        //判断输入表的列数和列的类型是否符合要求
        OdpsTable inTable = new OdpsTable(inputTableName);
        Class<?>[] colTypes = inTable.getTypes();
        String[] colNames = inTable.getColNames();

        if (null == colNames || colNames.length == 0) {
            throw new Exception("inputTableName's column number is zero!");
        }

        // The three names are looked up in the table's column names, and the code below takes the
        // first index in the result as the doc column.
        int[] selectedColIndex = NLPUtil.getColIndex(colNames, docColName, wordColName, countColName);

        if (null == selectedColIndex || selectedColIndex.length == 0) {
            throw new Exception("selectedColIndex's column number is zero!");
        }

        // Only the selected columns and the requested input partitions are described to the job.
        // An input without rows aborts before any SQL or job is started.
        OdpsInputData inputTableData = new OdpsInputData(inputTableName, inputPartitions, selectedColIndex);
        long rowSize = inputTableData.getRowSize();
        if (null == inputTableData || rowSize <= 0) {
            throw new Exception(inputTableName + " does not have data!");
        }

        // 未给出doc总数时，通过SQL统计
        if (docTotal <= 0) {
            // Example: with docTotal -1 from the short overload, the distinct count of docColName
            // over the same partitions replaces it.
            docTotal = getDocTotal(inputTableName, inputPartitions, docColName, jel);
        }
        // A doc column whose distinct count is zero also stops here, so later stages always
        // receive a positive DocTotal.
        if (docTotal <= 0) {
            throw new Exception(inputTableName + " error, docTotal <= 0!");
        }

        //生成Json
        MRJson jsonMR;
        // colTypes is indexed by position in the full table, so the doc type is looked up with the
        // doc column's table index.
        int docColIndex = selectedColIndex[0];
        Class<?> docColType = colTypes[docColIndex];
        DocInfo docInfo = new DocInfo();
        docInfo.setDocColName(docColName);
        // Set to 0 rather than docColIndex, which is the doc column's position within
        // selectedColIndex, where it comes first.
        docInfo.setDocColIndex(0);
        // When the type is null, no DocColType is set on docInfo, and whatever getDocColType then
        // returns is passed to the reduce task.
        if (null != docColType) {
            docInfo.setDocColType(NLPUtil.getStringType(docColType));
        }
        docInfo.setDocTotal(docTotal);

        //估算资源
        int usageMemory;
        int instanceCount;
        // One estimate from the input data sets the instance count and memory, and
        // getFuxiMRJobJson applies both to all three tasks.
        MRResourceEstimater.MRResource resource = MRResourceEstimater.calc(inputTableData, 0, "");
        instanceCount = resource.instanceCount;
        usageMemory = resource.usageMemory;
        
        String inputTableJson = inputTableData.toJson();
        // The doc column type is reused for the first output column, so document keys keep their
        // input type.
        String outputTableJson = getOutputTableJson(outputTableName, outputPartition, docColType, docColName,
                outputColNames);

        jsonMR = getFuxiMRJobJson(jobName, instanceCount, usageMemory, inputTableJson, outputTableJson,
                outputPartition, docInfo);
        // One-element array used as an output slot that syncExec can fill with result text; that
        // text goes into the failure message.
        String[] calcResult = new String[1];
        // Blocks until the job finishes. Any status other than SUCCESS becomes an exception that
        // names the job.
        Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult);
        if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
            throw new Exception(jobName + "@Run Failed : " + calcResult[0]);
        }
        return;
    }

    //获取DocTotal，统计输入中存在的doc数目(distinct count)
    private static long getDocTotal(String inputTableName, String[] inputPartitions, String docColName,
            JobEventListener jel) throws Exception {
        //新建一个临时表， 存放Distinct Count的结果
        String tmpSrtTableName = XLibSession.getTempTableName();
        // A single Long column named count holds the one-row result of the INSERT OVERWRITE below,
        // and the table must exist before the SQL runs.
        String[] colName = { "count" };
        Class<?>[] colType = { Long.class };
        OdpsTable.create(tmpSrtTableName, colName, colType);
        String sql = generateDistinctCountSql(inputTableName, inputPartitions, docColName, tmpSrtTableName);
        // Runs the SQL with the caller's listener, which is null when calc was reached through the
        // short overload.
        SQLExecutor.execSQL(sql, jel);
        return readDistinctCount(tmpSrtTableName);
    }

    //读取doc的distinct count的结果
    private static long readDistinctCount(String tmpResultTableName) throws Exception {
        OdpsTable resultTable = new OdpsTable(tmpResultTableName);
        if (null == resultTable || null == resultTable.getColNames() || resultTable.getColNames().length == 0) {
            throw new Exception("column number of " + resultTable + " is zero!");
        }
        // Reads only the first column, which is the count column created in getDocTotal.
        OdpsTableReader countReader = new OdpsTableReader(resultTable, null, 1, resultTable.getColNames()[0]);
        if (null == countReader) {
            throw new Exception("countReader is null !");
        }
        // Only the first record is read. The distinct count yields one row, so exactly one
        // non-null value must be present.
        List<Object> recData = countReader.next();
        if (null == recData || recData.size() != 1 || null == recData.get(0)) {
            throw new Exception("cannot read count result");
        }
        // The value goes through toString and then Long.valueOf, so a non-numeric value raises
        // NumberFormatException.
        String count = recData.get(0).toString();
        if (count == null) {
            throw new Exception("distinct count of doc is null !");
        }
        // The temporary table is dropped only after the value has passed every check, just before
        // the number is returned.
        OdpsTable.dropTempTable(tmpResultTableName);
        return Long.valueOf(count);
    }

    /**
     * Example: table t, column doc, result table r and no partitions give INSERT OVERWRITE TABLE r
     * SELECT COUNT(DISTINCT doc) FROM t;. With partitions, the converted condition is wrapped in
     * parentheses after WHERE. Names are appended exactly as given, without quoting.
     */
    private static String generateDistinctCountSql(String tableName, String[] partitions, String colName,
            String resultTableName) {
        // 生成 INSERT OVERWRITE TABLE result_table SELECT COUNT(DISTINCT colname) FROM table_name WHERE (partition_condition);
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT OVERWRITE TABLE ");
        sb.append(resultTableName);
        sb.append(" SELECT COUNT(DISTINCT ");
        sb.append(colName);
        sb.append(") FROM ");
        sb.append(tableName);
        if (partitions != null && partitions.length != 0) {
            sb.append(" WHERE ");
            sb.append("(");
            sb.append(TableUtil.convertPartitionListToCondition(partitions));
            sb.append(")");
        }
        sb.append(";");
        return sb.toString();
    }

    private static String getOutputTableJson(String outputTableName, String outputPartition, Class<?> docColType,
            String docColName, String[] outputColNames) throws Exception {
        // 处理输出表信息
        int outputCols = 9;
        // Types of the nine output columns. The doc column keeps the input doc type, word is a
        // string, and the other seven, counts and totals included, are all Double.
        Class<?>[] outputColTypes = new Class<?>[outputCols];
        outputColTypes[0] = docColType;// doc_name
        outputColTypes[1] = String.class;// word
        outputColTypes[2] = Double.class;// tf
        outputColTypes[3] = Double.class;// idf
        outputColTypes[4] = Double.class;// tfidf
        outputColTypes[5] = Double.class;// docTotal
        outputColTypes[6] = Double.class;// docCnt
        outputColTypes[7] = Double.class;// wordTotal
        outputColTypes[8] = Double.class;// wordCnt
        // Default names apply when no names were given, and the first default column reuses the
        // input doc column name.
        if (null == outputColNames || outputColNames.length == 0) {
            outputColNames = new String[outputCols];
            outputColNames[0] = docColName;// doc_name
            outputColNames[1] = "word";// word
            outputColNames[2] = "tf";// tf
            outputColNames[3] = "idf";// idf
            outputColNames[4] = "tfidf";// tfidf
            outputColNames[5] = "doc_total";// docTotal
            outputColNames[6] = "doc_cnt";// docCnt
            outputColNames[7] = "word_total";// wordTotal
            outputColNames[8] = "word_cnt";// wordCnt

        }

        return NLPUtil.getOutputTableJson(outputTableName, outputColNames, outputColTypes, outputPartition);
    }

    /**
     * Parameter keys shared by the task nodes. InstanceCount is written into the parameters of all
     * three tasks under the same key.
     */
    private static String InputTableJson = "InputTableJson";
    private static String OutputTableJson = "OutputTableJson";
    private static String OutputPartition = "OutputPartition";
    private static String InstanceCount = "InstanceCount";
    private static String DocColType = "DocColType";
    private static String DocTotal = "DocTotal";
    private static String ReduceInstanceCount = "ReduceInstanceCount";

    // 构建 MapTask -> DocWordTask -> ReduceTask 的Fuxi作业描述
    private static MRJson getFuxiMRJobJson(String jobName, int instanceCount, int usageMemory, String inputTableJson,
            String outputTableJson, String outputPartition, DocInfo docInfo) throws Exception {
        // mj is the job root. Its Description holds the task map and the pipe array, and the whole
        // of it is serialized to JSON at the end.
        FuxiJobNode mj = new FuxiJobNode();
        mj.Name = jobName;
        // HTML escaping is off, so characters such as < or = in the embedded table JSON and
        // partition strings stay literal in the job JSON.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // All three tasks load the same executable package and differ only in worker class name
        // and parameters.
        String executableUri = "package://odps_xlib_mrd_b/nlp_tf_idf_mr";
        int usageCPU = 100;

        //map task
        FuxiTaskNode mapTask = new FuxiTaskNode();
        String mapTaskName = "TFIDFMapTask";
        int mapInstanceNum = instanceCount;
        // Only the map stage receives the input table description.
        mapTask.Parameters.put(InputTableJson, inputTableJson);
        mapTask.Parameters.put(InstanceCount, mapInstanceNum);
        mapTask.InstanceCount = mapInstanceNum;
        mapTask.ExecutableUri = executableUri;
        mapTask.Resource.CPU = usageCPU;
        mapTask.Resource.Memory = usageMemory;
        mapTask.RetryTimes = 3;
        mapTask.TaskWorkerClassName = mapTaskName;

        //reduce task
        FuxiTaskNode reduceTask = new FuxiTaskNode();
        String reduceTaskName = "TFIDFReduceTask";
        int reduceInstanceNum = instanceCount;
        // The reduce stage writes the output, so it alone gets the output table, the partition,
        // the doc column type and the document total.
        reduceTask.Parameters.put(OutputTableJson, outputTableJson);
        reduceTask.Parameters.put(OutputPartition, outputPartition);
        reduceTask.Parameters.put(InstanceCount, reduceInstanceNum);
        reduceTask.Parameters.put(DocColType, docInfo.getDocColType());
        reduceTask.Parameters.put(DocTotal, docInfo.getDocTotal());
        reduceTask.InstanceCount = reduceInstanceNum;
        reduceTask.ExecutableUri = executableUri;
        reduceTask.Resource.CPU = usageCPU;
        reduceTask.Resource.Memory = usageMemory;
        reduceTask.RetryTimes = 3;
        reduceTask.TaskWorkerClassName = reduceTaskName;

        FuxiTaskNode docWordTask = new FuxiTaskNode();
        String docWordTaskName = "TFIDFDocWordTask";
        int docWordInstanceNum = instanceCount;
        docWordTask.Parameters.put(InstanceCount, docWordInstanceNum);
        // DocWordTask is told how many reduce instances follow it, and here that number equals its
        // own count and the map count.
        docWordTask.Parameters.put(ReduceInstanceCount, reduceInstanceNum);
        docWordTask.InstanceCount = docWordInstanceNum;
        docWordTask.ExecutableUri = executableUri;
        docWordTask.Resource.CPU = usageCPU;
        docWordTask.Resource.Memory = usageMemory;
        docWordTask.RetryTimes = 3;
        docWordTask.TaskWorkerClassName = docWordTaskName;

        mj.Description.Tasks.put("MapTask", mapTask);
        mj.Description.Tasks.put("DocWordTask", docWordTask);
        mj.Description.Tasks.put("ReduceTask", reduceTask);

        // Three pipes, all in MODE_MAP_REDUCE. Map output feeds DocWordTask, and DocWordTask feeds
        // ReduceTask through two separate access point pairs, toReduceTask and toReduceTask2.
        mj.Description.Pipes = new FuxiPipeNode[3];
        mj.Description.Pipes[0] = new FuxiPipeNode();
        mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toDocWordTask";
        mj.Description.Pipes[0].Destination.AccessPoint = "DocWordTask:fromMapTask";
        mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

        mj.Description.Pipes[1] = new FuxiPipeNode();
        mj.Description.Pipes[1].Source.AccessPoint = "DocWordTask:toReduceTask";
        mj.Description.Pipes[1].Destination.AccessPoint = "ReduceTask:fromDocWordTask";
        mj.Description.Pipes[1].Mode = "MODE_MAP_REDUCE";

        mj.Description.Pipes[2] = new FuxiPipeNode();
        mj.Description.Pipes[2].Source.AccessPoint = "DocWordTask:toReduceTask2";
        mj.Description.Pipes[2].Destination.AccessPoint = "ReduceTask:fromDocWordTask2";
        mj.Description.Pipes[2].Mode = "MODE_MAP_REDUCE";
        // The whole description is serialized once and wrapped as MRJson for
        // XLibExecutor.syncExec.
        return new MRJson(gson.toJson(mj));
    }

}

/*
 * Validates the input table, its category, document and word columns, and the output table name,
 * then builds and synchronously runs a four-task distributed job whose output table has a string
 * feature column and a double ig column. calc checks the arguments and the word column's type,
 * resolves the three column indices and sizes the job through MRResourceEstimater. It then passes
 * the category layout and the input and output table JSON to getFuxiMRJobJson. That method wires
 * MapTask to CategoryDocTask and CategoryWordTask, which both feed ReduceTask, and serializes the
 * job with Gson. A non-SUCCESS status from the executor becomes an exception.
 */
package com.aliyun.odps.xlib.nlp;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiPipeNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class InformationGain {

  /**
   * Convenience overload: passes a null listener to the full version, which does all the checks
   * and the run.
   */
  public static void calc(String inputTableName, String[] inputPartitions,
                          String docColName, String categoryColName, String wordColName,
                          String outputTableName, String outputPartition)
      throws Exception {
    calc(inputTableName, inputPartitions, docColName, categoryColName, wordColName,
         outputTableName,outputPartition, null);
  }

  // 全面调用接口
  public static void calc(String inputTableName, String[] inputPartitions,
                          String docColName, String categoryColName, String wordColName,
                          String outputTableName, String outputPartition, JobEventListener jel)
      throws Exception {

    // The job name also forms the last segment of the executable package URI built in
    // getFuxiMRJobJson.
    String jobName = "nlp_info_gain_mr";

    // Each required name must be non-null and non-empty, and these checks run before the input
    // table is opened.
    if (null == inputTableName || inputTableName.isEmpty()) {
      throw new Exception("inputTableName is null or empty!");
    }
    if (null == outputTableName || outputTableName.isEmpty()) {
      throw new Exception("outputTableName is null or empty!");
    }
    if (null == categoryColName || categoryColName.isEmpty()) {
      throw new Exception("categoryColName is null or empty!");
    }
    if (null == docColName || docColName.isEmpty()) {
      throw new Exception("docColName is null or empty!");
    }
    if (null == wordColName || wordColName.isEmpty()) {
      throw new Exception("wordColName is null or empty!");
    }

    // 检查字符类型、有效性
    OdpsTable inTable = new OdpsTable(inputTableName);
    Class[] colTypes = inTable.getTypes();
    String[] colNames = inTable.getColNames();
    // 1、检查表列数
    if (null == colNames || colNames.length == 0) {
      throw new Exception("inputTableName's column number is zero!");
    }
    // 2、检查字符类型有效性
    NLPUtil.checkType(inTable, new String[]{wordColName});

    // 选择数据表列
    int[] selectedColIndex = NLPUtil.getColIndex(colNames, categoryColName, docColName, wordColName);
    if (null == selectedColIndex || selectedColIndex.length == 0) {
      throw new Exception("selectedColIndex's column number is zero!");
    }

    // 构造 Input OdpsTable
    OdpsInputData inputTableData =
        new OdpsInputData(inputTableName, inputPartitions, selectedColIndex);
    long rowSize = inputTableData.getRowSize();
    if (null == inputTableData || rowSize <= 0) {
      throw new Exception((inputTableName + " does not have data!"));
    }
    // selectedColIndex[0] is the category's index in the full table, so it looks up the type in
    // colTypes. The positions stored in CategoryInfo below are instead 0 and 1, the category's and
    // document's places in the selected column order.
    int categoryColIndex = selectedColIndex[0];
    Class categoryColType = colTypes[categoryColIndex];

    // 构造Category Info
    CategoryInfo categoryInfo = new CategoryInfo();
    categoryInfo.setCategoryColName(categoryColName);
    categoryInfo.setCategoryColIndex(0);
    // getStringType accepts only Double, String, Long, Boolean and Date classes and throws for
    // anything else, so an unsupported category type stops the job here.
    if (categoryColType != null) {
      categoryInfo.setCategoryColType(NLPUtil.getStringType(categoryColType));
    }
    categoryInfo.setDocColIndex(1);

    // 估计算法资源
    MRResourceEstimater.MRResource resource
        = MRResourceEstimater.calc(inputTableData, 0, "");
    int instanceCount = resource.instanceCount;
    int usageMemory = resource.usageMemory;

    String inputTableJson = inputTableData.toJson();

    // 构造输出odpsTable
    String outputTableJson = getOutputTableJson(outputTableName, outputPartition);

    // 构造MRJob
    MRJson jsonMR = getFuxiMRJobJson(jobName, instanceCount, usageMemory, inputTableJson, outputTableJson,
                                     outputPartition, categoryInfo);

    // 执行MR，并输出结果
    String[] calcResult = new String[1];
    // Blocks until the job ends; calcResult is a one-slot array the executor may fill, and its
    // content is appended to the failure message.
    Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult);
    if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
      throw new Exception(jobName + "@Run Failed : " + calcResult[0]);
    }
  }

  /**
   * The output schema is fixed at two columns, feature as String and ig as Double; a null or empty
   * partition writes to the table without a partition.
   */
  private static String getOutputTableJson(String outputTableName, String outputPartition)
      throws Exception {
    int outputCols = 2;
    Class[] outputColTypes = new Class[outputCols];
    outputColTypes[0] = String.class;
    outputColTypes[1] = Double.class;
    String[] outputColNames = new String[outputCols];
    outputColNames[0] = "feature";
    outputColNames[1] = "ig";

    return NLPUtil.getOutputTableJson(outputTableName, outputColNames, outputColTypes, outputPartition);
  }

  /**
   * All four tasks share one instance count, memory size, 100 CPU units, three retries and one
   * executable URI; only their parameters and worker class names differ. The keys used in the
   * Tasks map are the same names used as prefixes in the pipe access points, such as MapTask in
   * MapTask:toCategoryDocTask.
   */
  private static MRJson getFuxiMRJobJson(
      String jobName, int instanceCount, int usageMemory,
      String inputTableJson, String outputTableJson, String outputPartition,
      CategoryInfo categoryInfo)
      throws Exception {

    // job constant
    String InputTableJson = "InputTableJson";
    String OutputTableJson = "OutputTableJson";
    String OutputPartition = "OutputPartition";
    String InstanceCount = "InstanceCount";
    String CategoryColName = "CategoryColName";
    String CategoryColIndex = "CategoryColIndex";
    String CategoryColType = "CategoryColType";
    String DocColIndex = "DocColIndex";
    String ReduceInstanceCount = "ReduceInstanceCount";

    FuxiJobNode mj = new FuxiJobNode();
    mj.Name = jobName; // 不可变

    Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    // Pipe：MapTask -> CategoryDocTask, CategoryWordTask
    // Pipe：CategoryDocTask -> ReduceTask
    // Pipe：CategoryWordTask -> ReduceTask

    String executableUri = "package://odps_xlib_mrd_b/" + jobName; // 可变
    int usageCPU = 100; // 可变

    // task1, map task
    FuxiTaskNode mapTask = new FuxiTaskNode();
    String mapTaskName = "InformationGainMapTask"; // 不可变
    int mapInstanceNum = instanceCount; // 可变
    // When called from calc the category index is always 0, so this key is always set; a value of
    // -1 would leave it out.
    if (categoryInfo.getCategoryColIndex() != -1) {
      mapTask.Parameters.put(CategoryColIndex, String.valueOf(categoryInfo.getCategoryColIndex()));
    }
    mapTask.Parameters.put(CategoryColName, categoryInfo.getCategoryColName());
    mapTask.Parameters.put(DocColIndex, categoryInfo.getDocColIndex());
    mapTask.Parameters.put(InputTableJson, inputTableJson); // 可变
    mapTask.Parameters.put(InstanceCount, mapInstanceNum); // 可变

    mapTask.InstanceCount = mapInstanceNum; // 可变
    mapTask.ExecutableUri = executableUri; // 可变
    mapTask.Resource.CPU = usageCPU; // 可变
    mapTask.Resource.Memory = usageMemory; // 可变
    mapTask.RetryTimes = 3; // 不可变
    mapTask.TaskWorkerClassName = mapTaskName; // 不可变

    // task2, category word task
    FuxiTaskNode categoryWordTask = new FuxiTaskNode();
    String categoryWordTaskName = "InformationGainCategoryWordTask";// 不可变
    int categoryWordInstanceNum = instanceCount; // 可变
    categoryWordTask.Parameters.put(InstanceCount, categoryWordInstanceNum); // 可变

    categoryWordTask.InstanceCount = categoryWordInstanceNum; // 可变;
    categoryWordTask.ExecutableUri = executableUri; // 可变
    categoryWordTask.Resource.CPU = usageCPU; // 可变
    categoryWordTask.Resource.Memory = usageMemory; // 可变
    categoryWordTask.RetryTimes = 3; // 不可变
    categoryWordTask.TaskWorkerClassName = categoryWordTaskName; // 不可变

    // task3, reduce task
    FuxiTaskNode reduceTask = new FuxiTaskNode();
    String reduceTaskName = "InformationGainReduceTask"; // 不可变
    int reduceInstanceNum = instanceCount; // 可变
    // Only the reduce task receives the output table, its partition and the category type name, so
    // the output table is known to this task alone.
    reduceTask.Parameters.put(OutputTableJson, outputTableJson); // 可变
    reduceTask.Parameters.put(OutputPartition, outputPartition); // 可变
    reduceTask.Parameters.put(InstanceCount, reduceInstanceNum); // 可变
    reduceTask.Parameters.put(CategoryColType, categoryInfo.getCategoryColType()); // 可变

    reduceTask.InstanceCount = reduceInstanceNum; // 可变
    reduceTask.ExecutableUri = executableUri; // 可变
    reduceTask.Resource.CPU = usageCPU; // 可变
    reduceTask.Resource.Memory = usageMemory; // 可变
    reduceTask.RetryTimes = 3; // 不可变
    reduceTask.TaskWorkerClassName = reduceTaskName; // 不可变

    // task4, category doc task
    FuxiTaskNode categoryDocTask = new FuxiTaskNode();
    String categoryDocTaskName = "InformationGainCategoryDocTask"; // 不可变
    int categoryDocInstanceNum = instanceCount; // 可变
    categoryDocTask.Parameters.put(InstanceCount, categoryDocInstanceNum); // 可变
    // CategoryDocTask is told how many reduce instances exist, the same count set on ReduceTask
    // above, since its output reaches ReduceTask through a pipe.
    categoryDocTask.Parameters.put(ReduceInstanceCount, reduceInstanceNum); // 可变

    categoryDocTask.InstanceCount = categoryDocInstanceNum; // 可变
    categoryDocTask.ExecutableUri = executableUri; // 可变
    categoryDocTask.Resource.CPU = usageCPU; // 可变
    categoryDocTask.Resource.Memory = usageMemory; // 可变
    categoryDocTask.RetryTimes = 3; // 不可变
    categoryDocTask.TaskWorkerClassName = categoryDocTaskName; // 不可变

    // add to task
    mj.Description.Tasks.put("MapTask", mapTask); // 不可变
    mj.Description.Tasks.put("CategoryWordTask", categoryWordTask); // 不可变
    mj.Description.Tasks.put("CategoryDocTask", categoryDocTask); // 不可变
    mj.Description.Tasks.put("ReduceTask", reduceTask); // 不可变

    // Pipe：MapTask -> CategoryDocTask, CategoryWordTask
    // Pipe：CategoryDocTask -> ReduceTask
    // Pipe：CategoryWordTask -> ReduceTask
    mj.Description.Pipes = new FuxiPipeNode[4];

    mj.Description.Pipes[0] = new FuxiPipeNode();
    mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toCategoryDocTask";
    mj.Description.Pipes[0].Destination.AccessPoint = "CategoryDocTask:fromMapTask2";
    mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

    mj.Description.Pipes[1] = new FuxiPipeNode();
    mj.Description.Pipes[1].Source.AccessPoint = "CategoryDocTask:toReduceTask2";
    mj.Description.Pipes[1].Destination.AccessPoint = "ReduceTask:fromCategoryDocTask";
    mj.Description.Pipes[1].Mode = "MODE_MAP_REDUCE";

    mj.Description.Pipes[2] = new FuxiPipeNode();
    mj.Description.Pipes[2].Source.AccessPoint = "MapTask:toCategoryWordTask";
    mj.Description.Pipes[2].Destination.AccessPoint = "CategoryWordTask:fromMapTask";
    mj.Description.Pipes[2].Mode = "MODE_MAP_REDUCE";

    mj.Description.Pipes[3] = new FuxiPipeNode();
    mj.Description.Pipes[3].Source.AccessPoint = "CategoryWordTask:toReduceTask";
    mj.Description.Pipes[3].Destination.AccessPoint = "ReduceTask:fromCategoryWordTask";
    mj.Description.Pipes[3].Mode = "MODE_MAP_REDUCE";

    // json
    return new MRJson(gson.toJson(mj));
  }
}

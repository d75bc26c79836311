/*
 * Builds distributed sampling jobs over a remote ODPS table and runs each one synchronously,
 * writing the sample to an output table that copies the input's column names and types. Each path
 * checks the sample size and row count, estimates an instance count from columns × rows × 8 bytes,
 * fills FuxiTaskNode parameters, serializes the job with GSON and passes it to
 * XLibExecutor.syncExec. A cancelled or failed status becomes an exception. Random sampling is one
 * map-only task. Weighted sampling without replacement chains three tasks through pipes inside one
 * job. Weighted sampling with replacement runs two jobs in order, and the second reads the weight
 * sums the first writes to a fresh temporary path.
 */
package com.aliyun.odps.xlib.dataproc;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Instance.TaskStatus.Status;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiPipeNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.statistics.OrderStat;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

/**
 * 抽样函数，支持放回和不放回的随机抽样、放回和不放回的带权抽样
 */
public class Sample {

  /**
   * 随机放回或不放回的抽样，需要提供抽样的个数
   * 
   * @param xt
   *          数据表
   * @param sampleSize
   *          抽样的样本数
   * @param replace
   *          是否放回，true为放回，false为不放回
   * @param outTableName
   *          输出表名
   * @return 抽样结果表
   * @throws Exception
   */
  static XTable randomSample(XTable xt, int sampleSize, boolean replace,
      String outTableName) throws Exception {
    // Package-private shortcut that samples with null partitions and no listener, delegating to
    // the full overload.
    return randomSample(xt, null, outTableName, sampleSize, replace, null);
  }

  /**
   * 根据权重列抽样，支持放回和不放回
   * 
   * @param xt
   *          数据表
   * @param probColName
   *          权重列名
   * @param sampleSize
   *          抽样个数
   * @param replace
   *          是否放回
   * @param outTableName
   *          输出表名
   * @return 抽样结果表
   * @throws Exception
   */
  static XTable weightedSample(XTable xt, String probColName, int sampleSize,
      boolean replace, String outTableName) throws Exception {
    // Shortcut with null partitions and no listener; the full overload chooses the replacement or
    // non-replacement path.
    return weightedSample(xt, null, outTableName, sampleSize, replace,
        probColName, null);
  }

  /**
   * @param tableName
   *          输入表名
   * @param partitions
   *          输入表的partition
   * @param sampleSize
   *          抽样的样本数
   * @param replace
   *          是否放回，true为放回，false为不放回
   * @param outTableName
   *          输出表名
   * @throws Exception
   */
  public static void randomSample(String tableName, String[] partitions,
      int sampleSize, boolean replace, String outTableName) throws Exception {
    // Wraps the name in an XTable and drops the returned table, so callers reach the result only
    // through outTableName.
    randomSample(new XTable(tableName), partitions, outTableName, sampleSize,
        replace, null);
  }

  /**
   * 根据权重列抽样，支持放回和不放回
   * 
   * @param tableName
   *          输入表名
   * @param partitions
   *          输入表的partition
   * @param probColName
   *          权重列名
   * @param sampleSize
   *          抽样的样本数
   * @param replace
   *          是否放回，true为放回，false为不放回
   * @param outTableName
   *          输出表名
   * @throws Exception
   */
  public static void weightedSample(String tableName, String[] partitions,
      String probColName, int sampleSize, boolean replace, String outTableName)
      throws Exception {
    // Wraps the name in an XTable and discards the result handle; note the argument order differs
    // from the overload being called.
    weightedSample(new XTable(tableName), partitions, outTableName, sampleSize,
        replace, probColName, null);
  }

  /**
   * 随机放回或不放回的抽样，需要提供抽样的个数
   * 
   * @param xt
   *          数据表
   * @param partitionInfos
   *          partition信息
   * @param outTableName
   *          结果表
   * @param sampleSize
   *          抽样的样本数
   * @param replace
   *          是否放回，true为放回，false为不放回
   * @param jel
   * @return 抽样结果表
   * @throws Exception
   */
  public static XTable randomSample(XTable xt, String[] partitionInfos,
      String outTableName, int sampleSize, boolean replace, JobEventListener jel)
      throws Exception {

    // Only tables reporting isRemote can be sampled; any other XTable is rejected before any job
    // is built.
    if (!xt.isRemote()) {
      throw new Exception();
    }
    if (sampleSize <= 0) {
      throw new Exception("sample count less or equal with zero!");
    }

    String inputTableName = xt.getOdpsTable().tableName;
    OdpsInputData oid = new OdpsInputData(inputTableName, partitionInfos);
    // An input with no rows is rejected here, before the more specific size check below.
    if (oid.getRowSize() == 0) {
      throw new Exception("table is empty!");
    }

    // Without replacement the sample must be strictly smaller than the row count, so 100 rows
    // allow at most 99. With replacement any positive size passes, even one above the row count.
    if (sampleSize >= oid.getRowSize() && !replace) {
      throw new Exception("sample count is larger or equal with row num!");
    }

    // The output schema copies the input's column names and types, so sampled rows keep their
    // shape.
    OdpsTable ot = new OdpsTable(inputTableName);
    OdpsOutputData ood = new OdpsOutputData(outTableName, ot.getColNames(),
        ot.getTypes());

    int usageCPU = 100;
    int usageMemory = 2000;

    FuxiJobNode mj = new FuxiJobNode();
    mj.Name = "ramdom_sample";
    FuxiTaskNode mapTask = new FuxiTaskNode();
    mapTask.Parameters.put("InputTable", oid.toJson());
    mapTask.Parameters.put("OutputTable", ood.toJson());

    // Rough size at 8 bytes per cell: 10 columns × 1,000,000 rows gives 80,000,000, which
    // ResourceEstimator turns into the map instance count.
    long dataSize = oid.getColSize() * oid.getRowSize() * 8;
    int instanceCount = ResourceEstimator.getInstanceNum(dataSize, false);
    // When a listener is present, it is told the same instance count the task is launched with.
    if (jel != null) {
      jel.setInstanceNum(instanceCount);
    }
    mapTask.Parameters.put("InstanceCount", String.valueOf(instanceCount));
    mapTask.Parameters.put("sampleCount", String.valueOf(sampleSize));
    
    Random random=new Random();
    // Java's % keeps the dividend's sign, so the seed sent to the worker lies in -9999..9999. A
    // fresh Random per call makes repeated runs draw different samples.
    int randomSeed=random.nextInt()%10000;
    
    mapTask.Parameters.put("randSeed", String.valueOf(randomSeed));

    // The worker receives the replacement choice as the string yes or no, not as a boolean.
    String isReplaceStr = "";
    if (replace) {
      isReplaceStr = "yes";
    } else {
      isReplaceStr = "no";
    }
    mapTask.Parameters.put("replacement", isReplaceStr);
    mapTask.InstanceCount = instanceCount;
    // ExecutableUri and TaskWorkerClassName together choose which worker in the mr_stat package
    // runs this task.
    mapTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
    mapTask.Resource.CPU = usageCPU;
    mapTask.Resource.Memory = usageMemory;
    mapTask.RetryTimes = 2;
    mapTask.TaskWorkerClassName = "RandomSampleMapTask";
    // No pipes are set, so this job is a single map-only stage that writes straight to the output
    // table.
    mj.Description.Tasks.put("MapTask", mapTask);

    // One-slot array that syncExec can fill with result text; its entry goes into the failure
    // message.
    String[] calcResult = new String[1];

    String json = XLibConstant.GSON.toJson(mj);
    Instance.TaskStatus result = XLibExecutor
        .syncExec(new MRJson(json), calcResult, jel);
    // Cancellation is tested first so it gets its own message; every other non-SUCCESS status is
    // reported as a failure.
    if (Status.CANCELLED == result.getStatus()) {
      throw new Exception("job is cancelled");
    }
    if (Status.SUCCESS != result.getStatus()) {
      throw new Exception("job is failed " + calcResult[0]);
    }

    return new XTable(outTableName);
  }

  /**
   * Rejects non-remote tables, then dispatches on replace: true runs the two-job weight-sum path,
   * false runs the single three-stage job.
   */
  public static XTable weightedSample(XTable xt, String[] partitionInfos,
      String outTableName, int sampleSize, boolean replace, String probColName,
      JobEventListener jel) throws Exception {
    if (!xt.isRemote()) {
      throw new Exception();
    }
    if (replace) {
      return weightedSampleWithReplaceXLibTask(xt, partitionInfos,
          outTableName, sampleSize, probColName, jel);
    } else {
      return weightedSampleWithoutReplaceXLibTask(xt, partitionInfos,
          outTableName, sampleSize, probColName, jel);
    }
  }

  /**
   * Weighted sampling without replacement as one job of three piped stages: SelectMapper over
   * instanceNum instances, one SelectReducer, and WriteMapper over instanceNum instances. Each
   * stage gets partitionSampleCount = sampleSize + 1, and the later two also get totalSampleCount
   * = sampleSize.
   */
  private static XTable weightedSampleWithoutReplaceXLibTask(XTable xt,
      String[] partitionInfos, String outTableName, int sampleSize,
      String probColName, JobEventListener jel) throws Exception {

    if (sampleSize <= 0) {
      throw new Exception("sample count less or equal with zero!");
    }

    OdpsInputData otj = new OdpsInputData(xt.getOdpsTable().tableName,
        partitionInfos);
    if (otj.getRowSize() == 0) {
      throw new Exception("table is empty!");
    }
    // Without replacement the sample must always be strictly smaller than the row count.
    if (sampleSize >= otj.getRowSize()) {
      throw new Exception("sample count is larger or equal with row num!");
    }
    // Sizes above 100,000,000 are refused outright.
    if (sampleSize > 100000000) {
      throw new Exception("sample count need less than 100000000!");
    }

    OdpsOutputData out = new OdpsOutputData(outTableName, xt.getOdpsTable()
        .getColNames(), xt.getOdpsTable().getTypes());
    XTable outputTable = new XTable(outTableName);

    // Resolves the weight column to its index in xt by name; a negative result means the name was
    // not found.
    int targetCol = OrderStat.findIndexFromName(xt, probColName);
    if (targetCol < 0) {
      throw new Exception("weight col not exsit!");
    }

    int usageCPU = 100;
    int usageMemory = 4000;

    FuxiJobNode mj = new FuxiJobNode();
    mj.Name = "xtable_weight_sample_without_replacement";

    long row = otj.getRowSize();
    long col = otj.getColSize();
    int instanceNum = ResourceEstimator.getInstanceNum(row * col * 8, false);

    // Shrinks instanceNum until each instance holds more than sampleSize rows. Example: 1000 rows,
    // 10 instances and sampleSize 200 gives 100 ≤ 200, so instanceNum becomes 1000 / 201 = 4,
    // about 250 rows each.
    long tmp = row / instanceNum;
    if (tmp <= sampleSize) {
      instanceNum = (int) (row / (sampleSize + 1));
      if (instanceNum == 0) { // 小数据量的时候至少使用一个instance
        instanceNum = 1;
      }
    }
    if (jel != null) {
      // Reports every instance in the job: instanceNum mappers, the single reducer, and
      // instanceNum writers.
      jel.setInstanceNum(instanceNum + 1 + instanceNum);
    }
    
    FuxiTaskNode mapTask = new FuxiTaskNode();
    // Lifts the core-dump limit and sets the library search path for the worker process.
    mapTask.Parameters.put("/SetLimit/core", "unlimited");
    mapTask.Parameters.put("/SetEnv/LD_LIBRARY_PATH",
        ".:/alsario/lib64:/usr/local/lib");
    mapTask.Parameters.put("InputTable", otj.toJson());
    mapTask.Parameters.put("InstanceCount", instanceNum);
    // All three tasks are given this same fixed tempPath, which is the shared location between
    // stages.
    mapTask.Parameters.put("tempPath",
        "pangu://localcluster/tmp/xlib/count/tmp/");
    mapTask.Parameters.put("partitionSampleCount", sampleSize + 1);
    mapTask.Parameters.put("targetCol", targetCol);
    // The InstanceCount parameter and the task's own InstanceCount are kept equal.
    mapTask.InstanceCount = instanceNum;
    mapTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
    mapTask.Resource.CPU = usageCPU;
    mapTask.Resource.Memory = usageMemory;
    mapTask.RetryTimes = 6;
    mapTask.TaskWorkerClassName = "SelectMapper";

    FuxiTaskNode calculateVTask = new FuxiTaskNode();
    calculateVTask.Parameters.put("/SetLimit/core", "unlimited");
    // mapperInstanceCount equals the map stage's instanceNum, the number of upstream instances
    // feeding this single reducer.
    calculateVTask.Parameters.put("mapperInstanceCount", instanceNum);
    calculateVTask.Parameters.put("tempPath",
        "pangu://localcluster/tmp/xlib/count/tmp/");
    calculateVTask.Parameters.put("partitionSampleCount", sampleSize + 1);
    calculateVTask.Parameters.put("totalSampleCount", sampleSize);
    calculateVTask.InstanceCount = 1;
    calculateVTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
    calculateVTask.Resource.CPU = usageCPU;
    calculateVTask.Resource.Memory = usageMemory;
    calculateVTask.RetryTimes = 6;
    calculateVTask.TaskWorkerClassName = "SelectReducer";

    FuxiTaskNode calculateUTask = new FuxiTaskNode();
    calculateUTask.Parameters.put("/SetLimit/core", "unlimited");
    calculateUTask.Parameters.put("InstanceCount", instanceNum);
    calculateUTask.Parameters.put("tempPath",
        "pangu://localcluster/tmp/xlib/count/tmp/");
    calculateUTask.Parameters.put("partitionSampleCount", sampleSize + 1);
    calculateUTask.Parameters.put("totalSampleCount", sampleSize);
    // The write stage reads the same input and partitions as the map stage and is the only task
    // given the output table.
    calculateUTask.Parameters.put("InputTable", otj.toJson());
    calculateUTask.Parameters.put("OutputTable", out.toJson());
    calculateUTask.InstanceCount = instanceNum;
    calculateUTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
    calculateUTask.Resource.CPU = usageCPU;
    calculateUTask.Resource.Memory = usageMemory;
    calculateUTask.RetryTimes = 6;
    calculateUTask.TaskWorkerClassName = "WriteMapper";

    mj.Description.Tasks.put("MapTask", mapTask);
    mj.Description.Tasks.put("SelectReducer", calculateVTask);
    mj.Description.Tasks.put("WriteMapper", calculateUTask);
    // The pipes form a straight chain, MapTask → SelectReducer → WriteMapper, through their
    // toNext/fromPrev access points.
    mj.Description.Pipes = new FuxiPipeNode[2];
    mj.Description.Pipes[0] = new FuxiPipeNode();
    mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toNext";
    mj.Description.Pipes[0].Destination.AccessPoint = "SelectReducer:fromPrev";
    mj.Description.Pipes[1] = new FuxiPipeNode();
    mj.Description.Pipes[1].Source.AccessPoint = "SelectReducer:toNext";
    mj.Description.Pipes[1].Destination.AccessPoint = "WriteMapper:fromPrev";

    String[] calcResult = new String[1];
    Instance.TaskStatus status = XLibExecutor.syncExec(
        new MRJson(XLibConstant.GSON.toJson(mj)), calcResult, jel);
    if (Status.CANCELLED == status.getStatus()) {
      throw new Exception("job is cancelled");
    }
    if (Status.FAILED == status.getStatus()) {
      throw new Exception("job is failed." + calcResult[0]);
    }

    // Returns the handle built before the job ran, naming the table the write stage filled.
    return outputTable;
  }

  /**
   * Builds a fresh relative folder of the form /xlib/count/year/month/day/hour/minute/uuid/.
   * Numbers are not zero-padded, and the trailing slash lets a file name be appended.
   */
  static String getXLibCountResultFolder() {
    Calendar cal = Calendar.getInstance();
    StringBuilder sbd = new StringBuilder();
    sbd.append("/xlib/count/");
    sbd.append(cal.get(Calendar.YEAR));
    sbd.append("/");
    // Calendar.MONTH is zero-based, so 1 is added to get the calendar month.
    sbd.append(cal.get(Calendar.MONTH) + 1);
    sbd.append("/");
    sbd.append(cal.get(Calendar.DAY_OF_MONTH));
    sbd.append("/");
    sbd.append(cal.get(Calendar.HOUR_OF_DAY));
    sbd.append("/");
    sbd.append(cal.get(Calendar.MINUTE));
    sbd.append("/");
    // The UUID, with dashes turned to underscores, keeps two calls within the same minute from
    // sharing a folder.
    sbd.append(UUID.randomUUID().toString().replaceAll("-", "_"));
    sbd.append("/");
    return sbd.toString();
  }

  /**
   * Weighted sampling with replacement as two jobs run in order. The first sums the weight column
   * through RecordSumMapper and RecordSumReducer into sumPath. The second, WeightedSampleMapTask,
   * reads those sums and writes sampleCount rows, so it can only start after the first succeeds.
   */
  private static XTable weightedSampleWithReplaceXLibTask(XTable xt,
      String[] partitionInfos, String outTableName, int sampleSize,
      String probColName, JobEventListener jel) throws Exception {

    String inputTableName = xt.getTableName();
    if (sampleSize <= 0) {
      throw new Exception("sample count less or equal with zero!");
    }

    OdpsInputData oid = new OdpsInputData(inputTableName, partitionInfos);
    if (oid.getRowSize() == 0) {
      throw new Exception("table is empty!");
    }

    int usageCPU = 100;
    int usageMemory = 2000;

    FuxiJobNode mj = new FuxiJobNode();
    mj.Name = "record_sum";
    FuxiTaskNode mapTask = new FuxiTaskNode();

    OdpsTable ot = new OdpsTable(inputTableName);
    mapTask.Parameters.put("InputTable", oid.toJson());

    // Same 8-bytes-per-cell estimate as random sampling. The resulting instanceCount is used by
    // the map stages of both jobs.
    long dataSize = oid.getColSize() * oid.getRowSize() * 8; 
    int instanceCount = ResourceEstimator.getInstanceNum(dataSize, false);
    if (jel != null) {
      // The extra one accounts for the single RecordSumReducer instance in the first job.
      jel.setInstanceNum(instanceCount + 1);
    }
    mapTask.Parameters.put("InstanceCount", String.valueOf(instanceCount));
    // The weight column index is looked up by name and sent as a string.
    mapTask.Parameters.put(
        "targetCol",
        String.valueOf(OrderStat.findIndexFromName(xt, probColName)));
    mapTask.InstanceCount = instanceCount;
    mapTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
    mapTask.Resource.CPU = usageCPU;
    mapTask.Resource.Memory = usageMemory;
    mapTask.RetryTimes = 2;
    mapTask.TaskWorkerClassName = "RecordSumMapper";

    FuxiTaskNode reduceTask = new FuxiTaskNode();
    reduceTask.Parameters.put("mapperInstanceCount",
        String.valueOf(instanceCount));
    // Computed once and given to both jobs, so the sums written by the reducer are the ones the
    // second job reads.
    String sumPath = "pangu://localcluster/tmp" + getXLibCountResultFolder()
        + "FilePattern";
    reduceTask.Parameters.put("sumPath", sumPath);

    reduceTask.InstanceCount = 1;
    reduceTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
    reduceTask.Resource.CPU = usageCPU;
    reduceTask.Resource.Memory = usageMemory;
    reduceTask.RetryTimes = 2;
    reduceTask.TaskWorkerClassName = "RecordSumReducer";

    mj.Description.Tasks.put("MapTask", mapTask);
    mj.Description.Tasks.put("RecordSumReducer", reduceTask);
    mj.Description.Pipes = new FuxiPipeNode[1];
    mj.Description.Pipes[0] = new FuxiPipeNode();
    mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toRecordSumReducer";
    mj.Description.Pipes[0].Destination.AccessPoint = "RecordSumReducer:fromMapTask";
    // MODE_MAP_REDUCE makes this a map-to-reduce pipe from every map instance into the one
    // reducer.
    mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

    // The same array is reused by the second job, so a later failure message reflects that job's
    // result.
    String[] calcResult = new String[1];
    String json = XLibConstant.GSON.toJson(mj);
    Instance.TaskStatus result = XLibExecutor
        .syncExec(new MRJson(json), calcResult, jel);
    // Throwing here stops the method before the second job is built, since that job would read
    // sums that were never written.
    if (Status.CANCELLED == result.getStatus()) {
      throw new Exception("job is cancelled");
    } else if (Status.SUCCESS != result.getStatus()) {
      throw new Exception("job is failed " + calcResult[0]);
    }

    // second stage
    FuxiJobNode mj2 = new FuxiJobNode();
    mj2.Name = "weighted_sample";
    FuxiTaskNode mapTask2 = new FuxiTaskNode();

    OdpsOutputData ood = new OdpsOutputData(outTableName, ot.getColNames(),
        ot.getTypes());
    // Points the sampling map at the folder the first job's reducer filled.
    mapTask2.Parameters.put("sumsPath", sumPath);
    mapTask2.Parameters.put("InputTable", oid.toJson());
    mapTask2.Parameters.put("OutputTable", ood.toJson());
    mapTask2.Parameters.put("InstanceCount", String.valueOf(instanceCount));
    mapTask2.Parameters.put(
        "targetCol",
        String.valueOf(OrderStat.findIndexFromName(xt, probColName)));
    mapTask2.Parameters.put("sampleCount", String.valueOf(sampleSize));
    
    Random random=new Random();
    // Seed in -9999..9999, fresh per call, as in random sampling.
    int randomSeed=random.nextInt()%10000;
    mapTask2.Parameters.put("randSeed", String.valueOf(randomSeed));

    mapTask2.InstanceCount = instanceCount;
    mapTask2.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
    mapTask2.Resource.CPU = usageCPU;
    mapTask2.Resource.Memory = usageMemory;
    mapTask2.RetryTimes = 2;
    mapTask2.TaskWorkerClassName = "WeightedSampleMapTask";
    mj2.Description.Tasks.put("MapTask", mapTask2);

    json = XLibConstant.GSON.toJson(mj2);
    result = XLibExecutor.syncExec(new MRJson(json), calcResult, jel);

    if (Status.CANCELLED == result.getStatus()) {
      throw new Exception("job is cancelled");
    } else if (Status.SUCCESS != result.getStatus()) {
      throw new Exception("job is failed " + calcResult[0]);
    }

    return new XTable(outTableName);
  }

}

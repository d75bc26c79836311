/*
 * Builds a histogram of one non-string column by submitting a two-stage map-reduce job and
 * blocking until it ends. `exec` checks the column's Java class and turns it into a numeric type
 * code. It rejects an empty input and describes an output table with two string columns, bound and
 * val. It sizes the number of map instances from an estimate of the input bytes. The map tasks and
 * a single reduce task receive the same table descriptions and type code, and one pipe joins them.
 * The method returns nothing; the results exist only in the output table, and a cancelled or
 * failed job throws.
 */
package com.aliyun.odps.xlib.statistics;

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

public class Histogram4Phi {

  /**
   * 计算单列直方图
   * @param inputTableName 输入表名
   * @param colName 统计列名
   * @param outputTableName 输出表名
   * @throws Exception
   */
  public static void exec(String inputTableName, String colName, String outputTableName) throws Exception{
    OdpsTable otable = new OdpsTable(inputTableName);
    int isDateType;
    // The column's Java class selects the branch below; null means the table has no column with
    // this name.
    Class colType = otable.getColClassByName(colName);
    if (colType == null) {
        throw new Exception("col " + colName + " not exsit!");
    } else if (colType == String.class) {
        throw new Exception("col type is string!");
    } else if (colType == Long.class || colType == Boolean.class) {
        isDateType = 1;
    } else if (colType == Double.class) {
        isDateType = 2;
    } else {
        isDateType = 3;
    }

    String[] partname = null;
    OdpsInputData oid = new OdpsInputData(inputTableName, partname, new String[]{colName});
    // An empty input throws before the output table is described or a job is built.
    if(oid.getRowSize() == 0)
    {
      throw new Exception("table is empty!");
    }

    String[] colNames = new String[2];
    colNames[0] = "bound";
    colNames[1] = "val";

    Class[] colTypes = new Class[2];
    colTypes[0] = String.class;
    colTypes[1] = String.class;

    OdpsOutputData ood = new OdpsOutputData(outputTableName, colNames, colTypes);

      int usageCPU = 100;
      int usageMemory = 2000;
      // Estimates 8 bytes per cell, so one column of 1,000,000 rows gives 8,000,000 bytes.
      long dataSize = oid.getRowSize() * oid.getColSize() * 8;
      int instanceCount =  ResourceEstimator.getInstanceNum(dataSize, false);
      // The map instance count is capped at 20000.
      if (instanceCount > 20000)
          instanceCount = 20000;

      FuxiJobNode mj = new FuxiJobNode();
      mj.Name = "histogram_4phi";

      FuxiTaskNode mapTask = new FuxiTaskNode();
      // The map parameters match the reduce parameters, so both workers see the same input table,
      // output table and type code.
      mapTask.Parameters.put("InstanceCount", String.valueOf(instanceCount));
      mapTask.Parameters.put("InputTableJsonStr", oid.toJson());
      mapTask.Parameters.put("IsDateType", isDateType);
      mapTask.Parameters.put("OutTableJson", ood.toJson());

      mapTask.InstanceCount = instanceCount;
      mapTask.ExecutableUri = "package://odps_xlib_mrd_a/histogram_main";
      mapTask.Resource.CPU = usageCPU;
      mapTask.Resource.Memory = usageMemory;
      mapTask.RetryTimes = 1;
      mapTask.TaskWorkerClassName = "HistogramMapTask";

      FuxiTaskNode reduceTask = new FuxiTaskNode();
      reduceTask.Parameters.put("InstanceCount", String.valueOf(instanceCount));
      reduceTask.Parameters.put("InputTableJsonStr", oid.toJson());
      reduceTask.Parameters.put("IsDateType", isDateType);
      reduceTask.Parameters.put("OutTableJson", ood.toJson());

      // A single reduce instance receives everything the map instances send through the pipe.
      reduceTask.InstanceCount = 1;
      reduceTask.ExecutableUri = "package://odps_xlib_mrd_a/histogram_main";
      reduceTask.Resource.CPU = usageCPU;
      reduceTask.Resource.Memory = usageMemory;
      reduceTask.RetryTimes = 1;
      reduceTask.TaskWorkerClassName = "HistogramReduceTask";

      mj.Description.Tasks.put("MapTask", mapTask);
      mj.Description.Tasks.put("ReduceTask", reduceTask);
      // The access point prefixes "MapTask" and "ReduceTask" must match the keys used in `Tasks`
      // above for the pipe to connect the two tasks.
      mj.Description.Pipes = new FuxiPipeNode[1];
      mj.Description.Pipes[0] = new FuxiPipeNode();
      mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
      mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
      mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

      // This one-element array is an out-parameter. Its first entry is appended to the failure
      // message.
      String[] calcResult = new String[1];
      String json = XLibConstant.GSON.toJson(mj);
      Instance.TaskStatus result = XLibExecutor.syncExec(new MRJson(json), calcResult);
      // A cancelled job and any status other than SUCCESS both throw. On success the method simply
      // returns.
      if (Instance.TaskStatus.Status.CANCELLED == result.getStatus()) {
          throw new Exception("job is cancelled");
      } else if (Instance.TaskStatus.Status.SUCCESS == result.getStatus()) {
      } else {
          throw new Exception("job is failed " + calcResult[0]);
      }
  }
}

/*
 * Runs an R method over grouped table rows as a synchronous two-stage job. RGroupMapTask feeds
 * RGroupReduceTask through one map-reduce pipe. Both tasks receive the same input and output table
 * JSON, method name, '|'-separated parameter string and instance count. A cancelled job or any
 * other non-SUCCESS status becomes an exception.
 */
package com.aliyun.odps.xlib.timeseries;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiPipeNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.util.XLibConstant;

public class RWrapper {

    public static void exec(String method, String parameters, String inputTableJson, 
                    String outputTableJson, String jobName, long inputRow) throws Exception {

        // The size estimate is inputRow × 3 × 8 bytes; for example, 1,000,000 rows give
        // 24,000,000. The second argument is false here, while predict passes true.
        int instanceCount = ResourceEstimator.getInstanceNum(inputRow * 3 * 8L, false);
        int usageCPU = 100;
        int usageMemory = 2048;

        FuxiJobNode mj = new FuxiJobNode();
        mj.Name = jobName;

        FuxiTaskNode mapTask = new FuxiTaskNode();
        mapTask.Parameters.put("InputTable", inputTableJson);
        mapTask.Parameters.put("OutTable", outputTableJson);
        mapTask.Parameters.put("method", method);
        mapTask.Parameters.put("parameters", parameters);
        mapTask.Parameters.put("InstanceCount", String.valueOf(instanceCount));

        mapTask.InstanceCount = instanceCount;
        mapTask.ExecutableUri = "package://odps_xlib_mrd_c/rworker2";
        mapTask.Resource.CPU = usageCPU;
        mapTask.Resource.Memory = usageMemory;
        // Map and reduce tasks each allow five retries.
        mapTask.RetryTimes = 5;
        mapTask.TaskWorkerClassName = "RGroupMapTask";
        // Only the map task receives the "/SetLimit/core" setting.
        mapTask.Parameters.put("/SetLimit/core", "unlimited");

        FuxiTaskNode reduceTask = new FuxiTaskNode();
        reduceTask.Parameters.put("InputTable", inputTableJson);
        reduceTask.Parameters.put("OutTable", outputTableJson);
        reduceTask.Parameters.put("method", method);
        reduceTask.Parameters.put("parameters", parameters);
        reduceTask.Parameters.put("InstanceCount", String.valueOf(instanceCount));

        reduceTask.InstanceCount = instanceCount;
        reduceTask.ExecutableUri = "package://odps_xlib_mrd_c/rworker2";
        reduceTask.Resource.CPU = usageCPU;
        reduceTask.Resource.Memory = usageMemory;
        reduceTask.RetryTimes = 5;
        reduceTask.TaskWorkerClassName = "RGroupReduceTask";
        

        mj.Description.Tasks.put("MapTask", mapTask);
        mj.Description.Tasks.put("ReduceTask", reduceTask);

        // The access points refer to the "MapTask" and "ReduceTask" keys registered above, so
        // renaming a task key means changing the matching pipe endpoint as well.
        mj.Description.Pipes = new FuxiPipeNode[1];
        mj.Description.Pipes[0] = new FuxiPipeNode();
        mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
        mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
        mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

        String[] calcResult = new String[1];

        String json = XLibConstant.GSON.toJson(mj);
        Instance.TaskStatus result = XLibExecutor.syncExec(new MRJson(json), calcResult);

        // Cancellation is reported separately. For any other non-SUCCESS status, the message
        // includes calcResult[0].
        if (Instance.TaskStatus.Status.CANCELLED == result.getStatus()) {
            throw new Exception("job is cancelled");
        } else if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
            throw new Exception("job is failed " + calcResult[0]);
        }
    }
    
}

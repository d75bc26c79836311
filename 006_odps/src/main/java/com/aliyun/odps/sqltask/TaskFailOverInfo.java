/*
 * Plain holder with public fields for what resuming a SQL task after failover needs: query and
 * plan ids, serialized actions, executor and task contexts, the job list, statuses of finished
 * jobs by key, and a final-job flag.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.sqltask.contract.SqlTaskContext;
import com.aliyun.odps.sqltask.job.Job;
import com.aliyun.odps.sqltask.job.Status;
import com.aliyun.odps.sqltask.operation.SerializedFailoverInfo;
import com.aliyun.odps.sqltask.operation.SqlActionExecutorContext;

import java.util.List;
import java.util.Map;

public class TaskFailOverInfo {
  public String queryId;
  public String planId;
  public SerializedFailoverInfo actionsSerialization;
  public SqlActionExecutorContext sqlActionExecutorContext;
  public List<Job> accessNames;
  public Map<String, Status> finishedJobs;
  public boolean isFinalJob;
  public SqlTaskContext sqlTaskContext;
}

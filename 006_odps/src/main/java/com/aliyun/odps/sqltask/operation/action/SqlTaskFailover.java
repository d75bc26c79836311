/*
 * Snapshots the action tree, finished jobs and task context into a TaskFailOverInfo, serializes it
 * to JSON with a shared Gson instance, and stores it through TaskMetaManager keyed by project,
 * instance and task name. Exceptions from storing are logged as warnings and not rethrown, so the
 * caller keeps running.
 */
package com.aliyun.odps.sqltask.operation.action;

import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.TaskFailOverInfo;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.job.Job;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.operation.SerializeScanner;
import com.aliyun.odps.sqltask.operation.SqlActionExecutorContext;
import com.aliyun.odps.sqltask.project.TaskMetaManager;
import com.google.gson.Gson;

import java.util.HashMap;

public class SqlTaskFailover implements SqlFailover {
  private static Gson GSON = new Gson();

  @Override
  public void persistFailoverInfo(
      SqlAction root,
      SqlActionExecutorContext sqlActionExecutorContext,
      boolean isFinalJob,
      Logger logger) {
    Context context = Context.getInstance();
    SerializeScanner serializeScanner = new SerializeScanner();
    // Children are transient, so Gson alone would not write them; the scanner's result is stored
    // as actionsSerialization.
    serializeScanner.serialize(root);
    TaskFailOverInfo taskFailOverInfo = new TaskFailOverInfo();
    taskFailOverInfo.finishedJobs = new HashMap<>();
    // Only finished jobs go into finishedJobs, keyed by access name; a repeated access name keeps
    // the last status seen.
    for (Job job : context.getJobs().getJobCopy()) {
      if (job.isFinished()) {
        taskFailOverInfo.finishedJobs.put(job.accessName, job.status);
      }
    }
    taskFailOverInfo.accessNames = context.getJobs().getJobCopy();
    taskFailOverInfo.actionsSerialization = serializeScanner.getResult();
    taskFailOverInfo.sqlActionExecutorContext = sqlActionExecutorContext;
    taskFailOverInfo.queryId = context.getTaskId();
    taskFailOverInfo.isFinalJob = isFinalJob;
    taskFailOverInfo.sqlTaskContext = context.getSqlTaskContext();
    String taskFailOverInfoJson = GSON.toJson(taskFailOverInfo);
    doPersist(taskFailOverInfoJson, logger);
  }

  /**
   * Protected so subclasses can redirect storage; the logged Size is the JSON length in
   * characters.
   */
  protected void doPersist(String taskFailOverInfoJson, Logger logger) {
    try {
      TaskMetaManager.storeFailOverInfo(
          Context.getInstance().getProjectName(),
          Context.getInstance().getInstanceId(),
          Context.getInstance().getTaskName(),
          taskFailOverInfoJson);
      logger.info("Size", String.valueOf(taskFailOverInfoJson.length()));
    } catch (Exception t) {
      logger.warning("Save FailOverInfo Failed", OdpsSqlTaskException.debugString(t));
    }
  }
}

/*
 * Accumulates SQL metering data for one task into a shared CostInfo. The static entry point finds
 * the driver in the task context. It records each job's start time, end time and running times in
 * jobCostInfo, keyed by plan id, and adds external-datasource bytes read from the job summary. It
 * then passes the job's data to the job metering tool. getPotEstimateInputSize can add a
 * plan-based input estimate to the same SQL cost. done() asks the tool to produce and write its
 * result, so it belongs after the per-job calls.
 */
package com.aliyun.odps.sqltask;

import alsario.odps.pot.Pot;

import com.aliyun.odps.compiler.CostInfo;
import com.aliyun.odps.compiler.SqlCostMeter;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.job.JobInfo;
import com.aliyun.odps.sqltask.job.OdpsJobSummary;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;
import com.aliyun.odps.sqltask.operation.action.FuxiAction;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CostInfoDriver {
  /**
   * Per-job metering record; e carries the collector's exception, if any, so a failed collection
   * still travels with the record.
   */
  public static class JobMeteringData {
    // fuxi job metering parameters
    public long jobStartTime;
    public long jobEndTime;
    public Map<String, Long> taskAccumulatedRunningTime;
    public Exception e;
  }

  public CostInfo costInfo;

  /**
   * Keyed by plan id; a second put for the same plan id replaces the earlier record.
   */
  public Map<Integer, JobMeteringData> jobCostInfo;
  public FuxiJobMeteringTool fuxiJobMeteringResult;

  public CostInfoDriver(CostInfo costInfo) {
    fuxiJobMeteringResult = new FuxiJobMeteringTool();
    this.costInfo = costInfo;
    jobCostInfo = new HashMap<Integer, JobMeteringData>();
  }

  /**
   * Does nothing unless metering is enabled and the context holds a driver. Any exception,
   * including malformed jobInfo JSON, is logged as a warning and not propagated.
   */
  public static void doMeteringForFuxiJob(FuxiAction action,
                                          MeteringCollector meteringCollector, OdpsJobSummary odpsJobSummary) {
    Logger logger = SqlTaskLogger.getLogger();
    Context context = Context.getInstance();
    try {
      CostInfoDriver costInfoDriver = context.getSqlTaskContext().costInfoDriver;
      if (Context.getInstance().isMeteringEnabled() && costInfoDriver != null) {
        JobMeteringData jobMeteringData = new JobMeteringData();

        // The record is registered before its fields are filled, so if a later step throws,
        // get(planId) still returns a partly filled record.
        costInfoDriver.put(action.getPlanId(), jobMeteringData);
        jobMeteringData.taskAccumulatedRunningTime = meteringCollector.getAccumalatedRunningTime();
        // Collector times are used only when it reports itself valid; otherwise the action's own
        // start and end times are the fallback.
        jobMeteringData.jobStartTime =
            meteringCollector.isValid() ? meteringCollector.getStartTime() : action.jobStartTime;
        jobMeteringData.jobEndTime =
            meteringCollector.isValid() ? meteringCollector.getEndTime() : action.jobEndTime;
        logger.logInfo(context.getInstanceId() + " Load external datasource inputs " + action.mJobName);
        // Runs once per metered job and adds to costInfo on every call.
        costInfoDriver.mergeExternalInputSize(odpsJobSummary, logger);
        jobMeteringData.e = meteringCollector.e;
        Gson gson = JsonHelper.create();
        JobInfo jobInfo = gson.fromJson(action.jobInfo, JobInfo.class);

        costInfoDriver.jobMetering(jobInfo, jobMeteringData);
      }
    } catch (Exception e) {
      logger.logWarning("SqlCostMeter failed. " + Context.getInstance().getInstanceId() + " "
          + OdpsSqlTaskException.debugString(e));
    }
  }

  /**
   * Reads odps.sql.metering.insubquery from the plan environment; the first matching key wins and
   * the default is false. The estimate is added to the SQL input when that flag is true, in script
   * mode, or when the query has no IN subquery. Otherwise it is only computed and logged. Example:
   * hasInsubquery true, not script mode and the flag absent gives logging without adding.
   */
  public void getPotEstimateInputSize(Pot.ExecutionPlan plan, Odps odps, Logger logger) {
    Boolean enableInSubQuery = false;
    for (Pot.ExecutionPlan.Environment environment : plan.getEnvironmentList()) {
      if (environment.getKey().equals("odps.sql.metering.insubquery")) {
        enableInSubQuery = Boolean.parseBoolean(environment.getValue());
        break;
      }
    }
    if (enableInSubQuery || costInfo.isScriptMode || !costInfo.hasInsubquery) {
      CostInfo.Inputs potEstimateResult = SqlCostMeter.getPotEstimateInputSize(
          plan, odps, costInfo.externalDataSource, logger);
      logger.info("MeteringDetail", JsonHelper.create().toJson(potEstimateResult));
      costInfo.Cost.SQL.Input += potEstimateResult.Input;
    } else if (costInfo.hasInsubquery) {
      CostInfo.Inputs potEstimateResult = SqlCostMeter.getPotEstimateInputSize(
          plan, odps, costInfo.externalDataSource, logger);
      logger.info("MeteringDetail", JsonHelper.create().toJson(potEstimateResult));
    }

  }

  /**
   * merge external input size to costinfo
   */
  public void mergeExternalInputSize(OdpsJobSummary odpsJobSummary, Logger logger) {
    // For each external data source, sums that source's reader bytes over all tasks in the
    // summary, then files the total under OSS or OTS according to the source's type.
    if (costInfo.externalDataSource != null && !costInfo.externalDataSource.isEmpty()) {
      for (Map.Entry<String, String> it : costInfo.externalDataSource.entrySet()) {
        String ds = it.getKey();

        CostInfo.Inputs inputs = new CostInfo.Inputs();

        long inputSize = 0;
        String instanceId = Context.getInstance().getInstanceId();

        logger.logInfo("%s,MeteringExternalTable %s", instanceId, ds);

        if (odpsJobSummary != null && odpsJobSummary.tasks != null) {
          for (OdpsJobSummary.Task task : odpsJobSummary.tasks.values()) {
            OdpsJobSummary.ItemCount reader_bytes = task.reader_bytes;
            if (reader_bytes != null && reader_bytes.containsKey(ds)) {
              inputSize += reader_bytes.get(ds);
              logger.logInfo(instanceId + ";" + ds + ": " + reader_bytes.get(ds));
            }
          }
        } else {
          // With no usable summary the size stays zero, so an empty Inputs is added for this
          // source.
          logger.logWarning(instanceId + " Invalid job summary when compute runtimeInputSize");
        }

        // Zero bytes leave inputs at its defaults, and an unknown type is only logged. Example:
        // two tasks reading 100 and 50 bytes from an OSS source give InputOSS = 150.
        if (inputSize > 0) {
          String externalTableType = it.getValue();
          switch (externalTableType) {
            case "OSS":
              inputs.InputOSS = inputSize;
              break;
            case "OTS":
            case "TABLESTORE":
              inputs.InputOTS = inputSize;
              break;
            default:
              logger.logWarning(instanceId + ":" + "Invalid external table type : " + externalTableType);
              break;
          }
        }

        // Added for every source, including those that read no bytes.
        costInfo.Cost.SQL.add(inputs);
      }
    }
  }

  public void jobMetering(JobInfo jobInfo, JobMeteringData mMeteringInfo) {
    fuxiJobMeteringResult.jobMetering(jobInfo, mMeteringInfo);
  }

  public JobMeteringData get(int planId) {
    return jobCostInfo.get(planId);
  }

  public void put(int planId, JobMeteringData meteringData) {
    jobCostInfo.put(planId, meteringData);
  }

  /**
   * Call after every job has been metered; writing the result may throw IOException.
   */
  public void done() throws IOException {
    fuxiJobMeteringResult.getAndDumpMeteringResult();
  }
}

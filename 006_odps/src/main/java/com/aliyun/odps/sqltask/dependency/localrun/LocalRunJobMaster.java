/*
 * Runs jobs in-process instead of submitting them to a cluster. Callers must first call
 * setFuxiAction, then prepareDistributedCache, which copies that action's execution plan into this
 * object. submitJob then runs the stored plan with JavaLocalRunExecutor and returns the current
 * instance id. Status dumping and listener registration do nothing.
 */
package com.aliyun.odps.sqltask.dependency.localrun;

import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.JobMaster;
import com.aliyun.odps.sqltask.dependency.localrun.execute.JavaLocalRunExecutor;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.operation.action.FuxiAction;

import java.util.HashMap;
import java.util.Map;

public class LocalRunJobMaster implements JobMaster {

  private static Logger logger = ConsoleLogger.createLogger();

  /**
   * Set from outside and read only by prepareDistributedCache.
   */
  private FuxiAction fuxiAction;
  /**
   * Keeps its value until a later prepare call with a non-null action replaces it.
   */
  private Pot.ExecutionPlan pot;
  private Map<String, String> jobStatus = new HashMap<>();

  @Override
  public String submitJob(String jobDescription, String jobSuffix,
                        String permissions, String controllerName) {
    // jobDescription is unused in local run; the pot from prepareDistributedCache is executed instead
    String instanceId = Context.getInstance().getTaskInfo().getInstanceId();
    // Without a prior setFuxiAction and prepareDistributedCache, nothing runs: an error is logged
    // and null is returned.
    if (this.pot == null) {
      logger.logError("No pot for instance: " + instanceId);
      return null;
    }

    JavaLocalRunExecutor executor = new JavaLocalRunExecutor(instanceId, jobSuffix, pot);
    executor.process();
    logger.logInfo("Successfully submitted instance with ID: " + instanceId);
    // Returns the instance id from the context, not a per-job id, so every job of one instance
    // returns the same value.
    return instanceId;
  }

  @Override
  public void getJobDetailStatusAndDump(String accessName, boolean isSimpleStatus,
                                        boolean isSync, String path) {
    // No-op in local run.
    return;
  }

  @Override
  public void registerListener(String accessName) {
    return;
  }

  @Override
  public String prepareDistributedCache(String jobDescription, String jobName,
                                        int planId, boolean isPythonEnvNeeded) {
    // With no action set, pot keeps its previous value. The arguments are ignored and the result
    // is always null.
    if (fuxiAction != null) {
      pot = this.fuxiAction.pot;
    }
    return null;
  }


  public void setFuxiAction(FuxiAction fuxiAction) {
    this.fuxiAction = fuxiAction;
  }
}

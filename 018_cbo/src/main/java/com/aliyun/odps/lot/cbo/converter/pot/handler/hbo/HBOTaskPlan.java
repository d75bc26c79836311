/*
 * Holds parsed HBO data as job id to task name to TaskResource, plus per-job running times,
 * multi-output task sets, and a flag set when the plan's tasks matched the job exactly.
 * HBOPlanParser fills it, and HBOHandler reads it, checking hasPlan before it calls the per-task
 * getters.
 */
package com.aliyun.odps.lot.cbo.converter.pot.handler.hbo;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HBOTaskPlan {
  private Map<String, Map<String, TaskResource>> hboPlan = null;
  private Map<String, Set<String>> multiOutputTasks = null;
  private Map<String, Integer> jobRunningTime = null;
  private boolean fullMatched;

  public HBOTaskPlan() {
    hboPlan = Maps.newHashMap();
    multiOutputTasks = Maps.newHashMap();
    jobRunningTime = Maps.newHashMap();
    fullMatched = false;
  }

  public void addJobRunningTime(String jobId, int runningTime) {
    jobRunningTime.put(jobId, runningTime);
  }

  /**
   * Keeps the first resource added for a task; later ones for the same job and task are ignored.
   */
  public void addTaskResource(String jobId, String taskName, TaskResource taskResource) {
    if (!hboPlan.containsKey(jobId)) {
      hboPlan.put(jobId, new HashMap<String, TaskResource>());
    }
    if (!hboPlan.get(jobId).containsKey(taskName)) {
      hboPlan.get(jobId).put(taskName, taskResource);
    }
  }

  public void addMultiOutoutTask(String jobId, Set<String> tasks) {
    multiOutputTasks.put(jobId, tasks);
  }

  /**
   * Like every per-task getter, this expects hasPlan to be true for the pair. Otherwise a nested
   * lookup returns null, and dereferencing it throws NullPointerException.
   */
  public int getCpu(String jobId, String taskName) {
    return hboPlan.get(jobId).get(taskName).getCpu();
  }

  public int getMemory(String jobId, String taskName) {
    return hboPlan.get(jobId).get(taskName).getMem();
  }

  public int getInstance(String jobId, String taskName) {
    return hboPlan.get(jobId).get(taskName).getInstance();
  }

  public int getHistoryInstance(String jobId, String taskName) {
    return hboPlan.get(jobId).get(taskName).getHistoryInstance();
  }

  public double getOutputRecords(String jobId, String taskName) {
    return hboPlan.get(jobId).get(taskName).getOutputRecords();
  }

  public double getOutputBytes(String jobId, String taskName) {
    return hboPlan.get(jobId).get(taskName).getOutputBytes();
  }

  public int getRunningTime(String jobId, String taskName) {
    return hboPlan.get(jobId).get(taskName).getRunningTime();
  }

  public int getJobRunningTime(String jobId) {
    // An unknown job yields -1, the same marker used for a missing running time.
    return jobRunningTime.getOrDefault(jobId, -1);
  }

  public boolean hasPlan(String jobId, String taskName) {
    if (hboPlan == null) {
      return false;
    }
    return hboPlan.containsKey(jobId) && hboPlan.get(jobId).containsKey(taskName);
  }

  public boolean hasMultiOutput(String jobId, String taskName) {
    if (multiOutputTasks == null) {
      return false;
    }
    return multiOutputTasks.containsKey(jobId) && multiOutputTasks.get(jobId).contains(taskName);
  }

  public void setFullMatched(boolean fullMatched) {
    this.fullMatched = fullMatched;
  }

  public boolean getFullMatched() {
    return fullMatched;
  }
}

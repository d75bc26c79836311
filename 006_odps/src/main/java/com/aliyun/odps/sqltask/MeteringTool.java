/*
 * Walks SQL action trees to total the resource use of one instance and writes it as a metering
 * record. getMetering scans each root, and during the scan visit(FuxiAction) adds each successful
 * job's CPU and memory cost and widens the start and end time window in shared fields.
 * generateMeteringResult then copies those totals into a Metering object, which is saved as JSON
 * in the scratch directory. hasResult is cleared when a root did not succeed or a job has negative
 * totals or invalid times, but a record is still written.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.compiler.CostInfo;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.JobPlan;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.ScratchDirManager;
import com.aliyun.odps.sqltask.job.JobInfo;
import com.aliyun.odps.sqltask.operation.SqlActionScanner;
import com.aliyun.odps.sqltask.operation.action.FuxiAction;
import com.aliyun.odps.sqltask.operation.action.SqlAction;
import com.aliyun.odps.sqltask.project.ProjectBasicMeta;
import com.aliyun.odps.sqltask.project.ProjectMetaUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MeteringTool extends SqlActionScanner<Void, Void> {
  private final List<SqlAction> roots;
  /**
   * Running time multiplied by planned CPU or memory, summed over every task of every successful
   * job.
   */
  double totalCPU = 0;
  double totalMemory = 0;
  Metering me;
  long meteringStartTime;
  long meteringEndTime;
  long totalInputSize = 0;
  long maxUDFCount = 0;
  double maxCompilexity = 0;
  public boolean hasResult = true;
  Context context = Context.getInstance();
  private String ignoredPatterns;

  public MeteringTool(List<SqlAction> roots) {
    this.roots = roots;
    me = new Metering();
    // Start at the extreme values so the first job's times replace them. With jobs running 100–200
    // and 150–300, the window becomes 100 to 300. If no job succeeds, the values stay at
    // Long.MAX_VALUE and Long.MIN_VALUE.
    meteringStartTime = Long.MAX_VALUE;
    meteringEndTime = Long.MIN_VALUE;
  }

  public void getMetering() throws IOException {
    for (SqlAction root : roots) {
      if (root.getStatus() != JobPlan.SqlActionStates.SUCCESS) {
        hasResult = false;
      }
      // Scanning continues even for a root that did not succeed, so totals from its successful
      // jobs are still counted.
      scan(root, null);
    }
    // Must follow the scan loop, since it reads the totals the visits accumulated.
    generateMeteringResult();
    ScratchDirManager scratchDirManager = new ScratchDirManager(context.getScratchDir());
    scratchDirManager.saveMeteringResult(JsonHelper.create().toJson(me));
    if (ignoredPatterns != null && !ignoredPatterns.isEmpty()) {
      DependencyProvider
          .getDependencyFactory()
          .getLogger()
          .logInfo(context.getInstanceId() + " ignoredPatterns " + ignoredPatterns);
      scratchDirManager.saveFile("metering_additional.txt", ignoredPatterns);
    }
  }

  @Override
  public Void visit(FuxiAction action, Void aVoid) {
    // CPU & Memory
    if (action.getStatus() == JobPlan.SqlActionStates.SUCCESS) {
      Gson gson = JsonHelper.create();
      JobInfo jobInfo = gson.fromJson(action.jobInfo, JobInfo.class);
      // Per-plan data holding each task's accumulated running time and the job's start and end
      // times; an exception stored in it is rethrown here.
      CostInfoDriver.JobMeteringData mMeteringInfo = context.getSqlTaskContext().costInfoDriver.get(action.getPlanId());

      if (mMeteringInfo.e != null) {
        throw new RuntimeException(mMeteringInfo.e);
      }

      for (Map.Entry<String, Long> taskIt : mMeteringInfo.taskAccumulatedRunningTime.entrySet()) {

        long plannedMemory = 0;
        long plannedCpu = 0;
        // A task missing from the job info, or lacking resource data, leaves its planned values at
        // zero, so it adds nothing to the totals.
        try {
          JobInfo.Task detail = jobInfo.tasks.get(taskIt.getKey());
          plannedMemory = detail.Resource.Memory;
          plannedCpu = detail.Resource.CPU;
        } catch (Exception e) {
        }

        long taskAccumulatedRunningTime = taskIt.getValue();
        // For example, a task with 10 units of running time and planned CPU 2 adds 20 to totalCPU.
        totalCPU += taskAccumulatedRunningTime * plannedCpu;
        totalMemory += taskAccumulatedRunningTime * plannedMemory;
      }

      // A negative running-time product can drive the totals below zero, which marks the result
      // unusable.
      if (totalCPU < 0 || totalMemory < 0) {
        hasResult = false;
      }

      // Zero or Long.MAX_VALUE for either time counts as unset and marks the result unusable, yet
      // the values still feed the window below.
      if (mMeteringInfo.jobEndTime == Long.MAX_VALUE
          || mMeteringInfo.jobEndTime == 0
          || mMeteringInfo.jobStartTime == 0
          || mMeteringInfo.jobStartTime == Long.MAX_VALUE) {
        hasResult = false;
      }

      if (mMeteringInfo.jobStartTime < meteringStartTime) {
        meteringStartTime = mMeteringInfo.jobStartTime;
      }

      if (mMeteringInfo.jobEndTime > meteringEndTime) {
        meteringEndTime = mMeteringInfo.jobEndTime;
      }
      // These are overwritten rather than summed, so the cost estimate present at the last
      // successful job visited is the one reported.
      if (context.getSqlTaskContext().costInfoDriver.costInfo != null) {
        CostInfo.CostEstimation costEstimation = context.getSqlTaskContext().costInfoDriver.costInfo.Cost.SQL;
        totalInputSize = costEstimation.Input;
        maxUDFCount = costEstimation.UDF;
        maxCompilexity = costEstimation.Complexity;
      }
    }
    return super.visit(action, aVoid);
  }

  private void generateMeteringResult() {
    Context context = Context.getInstance();
    // Metering time is in whole seconds since the epoch, while start and end come straight from
    // the job data.
    me.meteringTime = System.currentTimeMillis() / 1000;
    me.startTime = meteringStartTime;
    me.endTime = meteringEndTime;
    me.projectId = context.getProjectName();
    ProjectBasicMeta projectBasicMeta = ProjectMetaUtil.getProjectBasicMeta(me.projectId);
    me.userId = projectBasicMeta.creator;
    me.projectGroup = projectBasicMeta.groupName;
    me.meteringId = context.getInstanceId();

    addMeteringItem(me, "Input", totalInputSize);
    addMeteringItem(me, "CostCPU", totalCPU);
    addMeteringItem(me, "CostMemory", totalMemory);
    addMeteringItem(me, "Complexity",
                    SettingsManager.isRunInServiceMode(
                        context.getSettingsManager().get("odps.service.mode")) ? 1
                                                                               : 1);
    addMeteringItem(me, "ComputationSqlComplexity", maxCompilexity);
    addMeteringItem(me, "ComputationSqlInput", totalInputSize);
    me.type = "ComputationSql";
  }

  private void addMeteringItem(Metering me, String key, double value) {
    MeteringItem mi = new MeteringItem();
    mi.key = key;
    mi.value = value;
    me.items.add(mi);
  }

  static class MeteringItem {
    public String key;
    public double value;
  }

  static class Metering {
    public String type;
    List<MeteringItem> items;
    public long meteringTime;
    public long startTime;
    public long endTime;
    public String projectId;
    public String meteringId;
    public String projectGroup;
    public String userId;

    public Metering() {
      items = new ArrayList<MeteringItem>();
    }

    public String topicSuffix = "";
  }
}

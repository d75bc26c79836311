/*
 * Compiles a query and returns its cost info, serialized to JSON, as a COST result. When CU
 * calculation is on, it also plans in planning-only mode, generates the job plan, and copies each
 * task's instance count, CPU and memory from job_0's job info into the cost info. The cost info is
 * then cleaned and serialized in handleInternal, and getQueryResult only wraps that stored string.
 */
package com.aliyun.odps.sqltask.task;

import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.SettingsManager;
import com.aliyun.odps.sqltask.ThreadLocalStopWatch;
import com.aliyun.odps.sqltask.contract.CompileResult;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.QueryResult;
import com.aliyun.odps.sqltask.contract.SqlTaskRequest;
import com.aliyun.odps.sqltask.dependency.ScratchDirManager;
import com.aliyun.odps.sqltask.job.JobInfo;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class CostTask extends SqlTaskBase {

  /**
   * The job plan is generated only on the CU path, so a job is needed only when CU is calculated.
   */
  @Override
  public boolean needSubmitJob() {
    return calculateCU;
  }

  private String costInfo;

  private boolean calculateCU;

  public CostTask() {
    // Read once at construction, so later setting changes do not affect this task. Only the exact
    // string "true" enables it; a missing setting gives false.
    calculateCU = Objects.equals("true", Context.getInstance().getSettingsManager().get("odps.sql.cost.cu.enable"));
  }

  @Override
  public void handleInternal(SqlTaskRequest request) {

    // The scratch directory is created before compiling because the CU branch later reads job_0's
    // info back from context.getScratchDir().
    createScratchDir();

    dumpTaskInfoJson();

    CompileResult plan = compile(request);

    if (calculateCU) {
      // Planning-only mode is set before processCompilerResult and genFuxiPlan run, so both see
      // it.
      context.getSettingsManager().setPlanningOnly();
      processCompilerResult(context, plan);
      ThreadLocalStopWatch.stop("CompilerAndOpt", context);

      ThreadLocalStopWatch.runWithWatch(() -> genFuxiPlan(plan), "genFuxiPlanAndRun", context);

      ScratchDirManager scratchDirManager = new ScratchDirManager(context.getScratchDir(), 0);
      try {
        // genFuxiPlan must have run first, since its output in the scratch directory is what is
        // read here.
        String jobInfo = scratchDirManager.readJobInfo("job_0");
        JobInfo info = JsonHelper.create().fromJson(jobInfo, JobInfo.class);
        // Replaces any task map from compile; insertion order follows the iteration order of
        // info.tasks.
        plan.costInfo.tasks = new LinkedHashMap<>();
        for (Map.Entry<String, JobInfo.Task> entry: info.tasks.entrySet()) {
          // Each value is stored as a string, so an InstanceCount of 10 becomes "10".
          Map<String, String> data = new LinkedHashMap<>();
          data.put("InstanceCount", String.valueOf(entry.getValue().InstanceCount));
          data.put("CPU", String.valueOf(entry.getValue().Resource.CPU));
          data.put("Memory", String.valueOf(entry.getValue().Resource.Memory));
          plan.costInfo.tasks.put(entry.getKey(), data);
        }
      } catch (IOException e) {
        // A failed read is only printed, and the cost info is still cleaned and returned without
        // the per-task data.
        e.printStackTrace();
      }
    }

    // costInfo can be null here when compile sets none; Gson then serializes it as "null".
    if (plan.costInfo != null) {
      SettingsManager settingsManager = Context.getInstance().getSettingsManager();
      // The flag passed to clean is true only when odps.compiler.verify is exactly "true".
      plan.costInfo.clean(Objects.equals("true", settingsManager.get("odps.compiler.verify")));
    }

    costInfo = JsonHelper.create().toJson(plan.costInfo);
  }

  @Override
  public String getTaskType() {
    return "COST";
  }

  @Override
  public QueryResult getQueryResult() {
    return new QueryResult(costInfo, QueryResult.EQueryStatus.QUERY_SQLCOST);
  }

}

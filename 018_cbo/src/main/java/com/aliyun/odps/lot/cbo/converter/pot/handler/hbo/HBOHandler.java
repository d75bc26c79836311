/*
 * Applies a history-based resource plan to the tasks of a job being converted. It first parses the
 * plan so that it requires the plan's task names to equal the job's task ids. If that fails and
 * partial apply is enabled, it falls back to the TaskResource2 section, keyed by task signatures.
 * Matched entries fill memory, cpu, ideal data size or parallelism only where a task has not set
 * them already. Results gathered during apply are held in instance fields and written into the
 * config by close. These fields are never reset, so they accumulate across execute calls on the
 * same instance.
 */
package com.aliyun.odps.lot.cbo.converter.pot.handler.hbo;

import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.converter.pot.PotConverter;
import com.aliyun.odps.lot.cbo.converter.pot.handler.Handler;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HBOHandler implements Handler {
  private static final String ODPS_OPTIMIZER_TASKS_INSTANCES_SET_BY_HBO = "odps.optimizer.tasks.instance.set.by.hbo";
  private static final String ODPS_OPTIMIZER_HBO_PLAN_APPLIED = "odps.optimizer.hbo.plan.applied";
  private static final String ODPS_OPTIMIZER_HBO_HISTORY_INSTANCE_LIST = "odps.optimizer.hbo.history.instance.list";
  private static final String ODPS_OPTIMIZER_HBO_RUNNING_TIME = "odps.optimizer.hbo.running.time";
  private static final String TASK = "Task";
  private static final String JOB = "Job";

  enum ApplyKind {
    NORMAL,  // Full hbo optimization enabled
    PARTIAL, // Partial hbo optimization enabled
    NONE     // No optimization applied
  }

  private static final Log LOG = LogFactory.getLog(HBOHandler.class);

  /**
   * Ids of non-map tasks whose parallelism came from the plan; close joins them with commas.
   */
  private List<String> instanceSetByHBO = Lists.newArrayList();
  /**
   * Map-task plan key to historical instance count, filled only on a full match.
   */
  private Map<String, Integer> allHistoryInstance = Maps.newHashMap();
  private Map<String, Integer> taskRunningTime = Maps.newHashMap();
  /**
   * -1 means unknown; close writes it only when positive.
   */
  private int jobRunningTime = -1;
  /**
   * Stays NONE unless apply runs to its end, and decides the applied flag that close writes.
   */
  private ApplyKind applyKind = ApplyKind.NONE;

  @Override
  public void execute(PotConverter.ConvertContext convertContext) {
    OdpsRelContext odpsRelContext = convertContext.getOdpsRelContext();
    if (!odpsRelContext.getConfig().enableNewGenJobConf()) {
      return;
    }
    if (!odpsRelContext.getConfig().isHBOPlanAvailable()) {
      LOG.info("Skip hbo optimization! Maybe hbo has been shut down or hbo plan is expired.");
      return;
    }

    List<String> taskNames = Lists.newArrayList();
    for (Pot.Task.Builder task : convertContext.getAllTasks()) {
      // Ids must be non-empty because they are compared with plan task keys; the assert fires only
      // when assertions are enabled.
      assert !task.getId().isEmpty();
      taskNames.add(task.getId());
    }
    String jobId = odpsRelContext.getConfig().getJobId();
    String hboPlanStr = odpsRelContext.getConfig().getHBOPlan();

    HBOTaskPlan hboTaskPlan = null;
    // A RuntimeException from parsing, such as malformed JSON, leaves the plan null rather than
    // failing conversion.
    try {
      hboTaskPlan = HBOPlanParser.parse(hboPlanStr, jobId, taskNames);
    } catch (RuntimeException e) {
      LOG.warn("Skip hbo optimization due to exception happened when "
          + "initialing hbo: " + e.getMessage());
    }

    // The partial fallback reads TaskResource2 without checking task names; a null result there
    // ends the handler.
    if (hboTaskPlan == null && odpsRelContext.getConfig().enablePartialApply()) {
      try {
        hboTaskPlan = HBOPlanParser.parse(hboPlanStr, jobId);
      } catch (RuntimeException e) {
        LOG.warn("Skip partial hbo optimization due to exception happened when initialing hbo: " + e.getMessage());
      }
      if (hboTaskPlan == null) {
        LOG.info("Skip partial hbo optimization due to mismatched signature.");
        return;
      }
    }
    if (hboTaskPlan != null) {
      apply(convertContext.getAllTasks(), odpsRelContext, hboTaskPlan);
      // close runs only after a plan was parsed, so the config is left untouched when no plan
      // exists.
      close(odpsRelContext);
    }
  }

  /**
   * Records the job running time, then maps each task to its plan key: the task id itself on a
   * full match, otherwise its signature taken from a JSON object that maps task id to signature.
   */
  private void apply(List<Pot.Task.Builder> tasks, OdpsRelContext odpsRelContext, HBOTaskPlan hboTaskPlan) {
    String jobId = odpsRelContext.getConfig().getJobId();

    jobRunningTime = hboTaskPlan.getJobRunningTime(jobId);

    Map<String, String> taskId2Sign = Maps.newHashMap();
    if (!hboTaskPlan.getFullMatched()) {
      String taskSign = odpsRelContext.getConfig().get("odps.optimizer.task.signature", "");
      // Without a signature map no task can be keyed, so apply returns early and applyKind stays
      // NONE.
      if (taskSign.isEmpty()) {
        return;
      }
      Type signMapType = new TypeToken<Map<String, String>>(){}.getType();
      taskId2Sign = new Gson().fromJson(taskSign, signMapType);
    }

    boolean hasMatch = false;
    for (Pot.Task.Builder task : tasks) {
      // A task missing from the signature map gets a null key, and hasPlan finds no entry for it
      // because plan task names come from JSON keys.
      String taskId = hboTaskPlan.getFullMatched() ? task.getId() : taskId2Sign.get(task.getId());
      if (!hboTaskPlan.hasPlan(jobId, taskId)) {
        continue;
      }
      apply(task, jobId, taskId, hboTaskPlan);
      hasMatch = true;
    }

    // A full match counts as NORMAL even when no task had an entry; a partial parse counts only if
    // some task matched.
    if (hboTaskPlan.getFullMatched()) {
      applyKind = ApplyKind.NORMAL;
    } else if (hasMatch) {
      applyKind = ApplyKind.PARTIAL;
    }
  }

  /**
   * Each value is copied only when the builder has not set it and the planned value is positive;
   * -1 marks a value missing from the plan.
   */
  private void apply(Pot.Task.Builder task, String jobId, String taskId, HBOTaskPlan hboTaskPlan) {
    if (!task.hasMemory()) {
      int mem = hboTaskPlan.getMemory(jobId, taskId);
      if (mem > 0) {
        task.setMemory(mem);
      }
    }
    if (!task.hasCpu()) {
      int cpu = hboTaskPlan.getCpu(jobId, taskId);
      if (cpu > 0) {
        task.setCpu(cpu);
      }
    }
    // for map tasks the planned instance value is used as the ideal data size
    if (!task.hasIdealDataSize() && HBOPlanParser.isMapTask(task.getId())) {
      int val = hboTaskPlan.getInstance(jobId, taskId);
      if (val > 0) {
        task.setIdealDataSize(val);
      }
    }
    // Non-map tasks take the planned instance count as their parallelism, and their ids are
    // recorded for close.
    if (!task.hasParallelism() && !HBOPlanParser.isMapTask(task.getId())) {
      int val = hboTaskPlan.getInstance(jobId, taskId);
      if (val > 0) {
        task.setParallelism(val);
        instanceSetByHBO.add(task.getId());
      }
    }
    // Running times and history instances are gathered only on a full match, so partial apply
    // never writes them.
    if (hboTaskPlan.getFullMatched()) {
      addRunningTime(jobId, taskId, hboTaskPlan);
      addHistoryInstance(jobId, taskId, hboTaskPlan);
    }
  }

  private void addRunningTime(String jobId, String taskId, HBOTaskPlan hboTaskPlan) {
    int runningTime = hboTaskPlan.getRunningTime(jobId, taskId);
    if (runningTime > 0) {
      taskRunningTime.put(taskId, runningTime);
    }
  }

  private void addHistoryInstance(String jobId, String taskId, HBOTaskPlan hboTaskPlan) {
    if (HBOPlanParser.isMapTask(taskId)) {
      int historyInstance = hboTaskPlan.getHistoryInstance(jobId, taskId);
      if (historyInstance > 0) {
        allHistoryInstance.put(taskId, historyInstance);
      }
    }
  }

  /**
   * Writes the collected results into the config under the odps.optimizer keys and skips each key
   * that has nothing to report.
   */
  private void close(OdpsRelContext odpsRelContext) {
    if (!instanceSetByHBO.isEmpty()) {
      odpsRelContext.getConfig().set(ODPS_OPTIMIZER_TASKS_INSTANCES_SET_BY_HBO,
          StringUtils.join(instanceSetByHBO, ","));
      // The history instance list is written only when some parallelism was also set by the plan,
      // even if map tasks have history counts.
      if (!allHistoryInstance.isEmpty()) {
        odpsRelContext.getConfig().set(ODPS_OPTIMIZER_HBO_HISTORY_INSTANCE_LIST,
            new Gson().toJson(allHistoryInstance));
      }
    }

    // Running times go out as one JSON object, such as {"Task":{"R2":120},"Job":300} when both are
    // known.
    Map<String, Object> runningTime = Maps.newHashMap();
    if (taskRunningTime.size() > 0) {
      runningTime.put(TASK, taskRunningTime);
    }
    if (jobRunningTime > 0) {
      runningTime.put(JOB, jobRunningTime);
    }
    if (runningTime.size() > 0) {
      odpsRelContext.getConfig().set(ODPS_OPTIMIZER_HBO_RUNNING_TIME, new Gson().toJson(runningTime));
    }

    // NORMAL writes true, PARTIAL writes partial, and NONE leaves the key unset.
    switch (applyKind) {
      case NORMAL:
        odpsRelContext.getConfig().set(ODPS_OPTIMIZER_HBO_PLAN_APPLIED, "true");
        break;
      case PARTIAL:
        odpsRelContext.getConfig().set(ODPS_OPTIMIZER_HBO_PLAN_APPLIED, "partial");
        break;
      default:
        break;
    }
  }
}

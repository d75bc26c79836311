/*
 * Looks up a job's per-task resource plan in a JSON plan string and turns it into an HBOTaskPlan.
 * getHBOPlan parses the text with Gson and first unwraps the TaskResource object when the raw text
 * mentions it. If the text mentions plan0, it scans each nested plan for the job id; otherwise it
 * looks for the job id at the top level. A plan is accepted only when its task keys match the
 * requested task names, and initialHBOPlan then copies each task's cpu, mem, instance and
 * history-instance values. The result is null when no plan matches.
 */
package com.aliyun.odps.lot.cbo.converter.pot.handler.hbo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * helper for extracting and managing the hbo plan
 */
public class HBOUtils {
  public static final String TASK_RESOURCE = "TaskResource";
  private static final String PLAN0 = "plan0";

  /**
   * Maps each resource to the JSON field name it is read from in a task's entry.
   */
  enum Resource {
    CPU("cpu"),
    MEMORY("mem"),
    INSTANCE("instance"),
    HISTORY_INSTANCE("instcnt_for_check_input_size");

    private String name;
    private Resource(String name) {
      this.name = name;
    }
    public String getName() {
      return name;
    }
  }

  /**
   * The form checks read the raw string, not the parsed JSON, so a marker word anywhere in the
   * text, even inside a value, switches the parsing path.
   */
  public static HBOTaskPlan getHBOPlan(String hboPlanStr, String jobId, List<String> taskNames) {
    Gson gson = new Gson();
    JsonObject js = gson.fromJson(hboPlanStr, JsonObject.class);
    if (isComplicateForm(hboPlanStr)) {
      js = (JsonObject) js.get(TASK_RESOURCE);
    }

    if (hasMultiPlan(hboPlanStr)) {
      // The first nested plan that has the job id and matches the task names wins, in Gson's entry
      // order; every value here must be a JSON object or the cast fails.
      for (Map.Entry entry : js.entrySet()) {
        JsonObject item = (JsonObject) entry.getValue();
        if (!item.has(jobId)) {
          continue;
        }
        JsonObject plan = item.get(jobId).getAsJsonObject();
        if (isPlanMatched(plan, taskNames)) {
          return initialHBOPlan(plan, jobId);
        }
      }
    } else {
      if (js.has(jobId)) {
        JsonObject plan = js.get(jobId).getAsJsonObject();
        if (isPlanMatched(plan, taskNames)) {
          return initialHBOPlan(plan, jobId);
        }
      }
    }

    return null;
  }

  /**
   * Matches when both sides have the same count and every plan key is among the task names; for
   * example, a plan {M1, R2} matches [M1, R2] but a plan {M1} fails on size alone.
   */
  private static boolean isPlanMatched(JsonObject plan, List<String> taskNames) {
    if (plan.size() != taskNames.size()) {
      return false;
    }

    for (Map.Entry entry : plan.entrySet()) {
      if (!taskNames.contains(entry.getKey())) {
        return false;
      }
    }
    return true;
  }
  private static HBOTaskPlan initialHBOPlan(JsonObject plan, String jobId) {
    HBOTaskPlan hboTaskPlan = new HBOTaskPlan();
    for (Map.Entry entry : plan.entrySet()) {
      String taskName = entry.getKey().toString();
      JsonObject res = (JsonObject) entry.getValue();
      // Each field left at -1 means the task's entry had no such key, so absent resources reach
      // TaskResource as -1 rather than failing.
      int cpu = -1;
      int mem = -1;
      int val = -1;
      int historyInstance = -1;
      if (res.has(Resource.CPU.getName())) {
        cpu = res.get(Resource.CPU.getName()).getAsInt();
      }
      if (res.has(Resource.MEMORY.getName())) {
        mem = res.get(Resource.MEMORY.getName()).getAsInt();
      }
      if (res.has(Resource.INSTANCE.getName())) {
        val = res.get(Resource.INSTANCE.getName()).getAsInt();
      }
      if (res.has(Resource.HISTORY_INSTANCE.getName())) {
        historyInstance = res.get(Resource.HISTORY_INSTANCE.getName()).getAsInt();
      }
      hboTaskPlan.addTaskResource(jobId, taskName,
          new TaskResource.Builder(cpu, mem, val).historyInstance(historyInstance).build());
    }
    return hboTaskPlan;
  }

  public static boolean hasMultiPlan(String hboPlan) {
    return (hboPlan.indexOf(PLAN0) > 0);
  }

  public static boolean isComplicateForm(String hboPlan) {
    return (hboPlan.indexOf(TASK_RESOURCE) > 0);
  }

  public static boolean isMapTask(String taskName) {
    return taskName.startsWith("M");
  }

}

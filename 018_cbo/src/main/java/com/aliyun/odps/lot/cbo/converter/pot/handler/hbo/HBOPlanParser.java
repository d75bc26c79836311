/*
 * Parses an HBO plan JSON string into an HBOTaskPlan for one job. The strict form reads the
 * TaskResource section if it is present, otherwise the top-level object. It accepts a job's plan
 * only when the plan's task keys equal the given task names, and it marks the result as full
 * matched. The lenient form reads TaskResource2 and accepts any plan stored under the job id.
 * Either section may hold one plan keyed by job id, or several plans whose keys contain plan,
 * which are searched in iteration order.
 */
package com.aliyun.odps.lot.cbo.converter.pot.handler.hbo;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

public class HBOPlanParser {

  /**
   * Maps each resource to the JSON key it is read from in a task's entry.
   */
  enum Resource {
    CPU("cpu"),
    MEMORY("mem"),
    INSTANCE("instance"),
    HISTORY_INSTANCE("instcnt_for_check_input_size"),
    OUTPUT_RECORDS("output_records"),
    OUTPUT_BYTES("output_bytes"),
    RUNNING_TIME("running_time");

    private String name;

    Resource(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  public static final String TASK_RESOURCE = "TaskResource";
  private static final String PLAN = "plan";
  private static final String ATTRIBUTE = "Attribute";
  private static final String TASK = "Task";
  public static final String TASK_RESOURCE2 = "TaskResource2";

  /**
   * Strict parse: the result is full matched, or null.
   */
  public static HBOTaskPlan parse(String hboPlanStr, String jobId, List<String> taskNames) {
    return parse(hboPlanStr, jobId, taskNames, false);
  }

  /**
   * Lenient parse with no task-name check; it returns null when TaskResource2 is missing.
   */
  public static HBOTaskPlan parse(String hboPlanStr, String jobId) {
    return parse(hboPlanStr, jobId, null, true);
  }

  private static HBOTaskPlan parse(String hboPlanStr, String jobId, List<String> taskNames, boolean parseVersion2) {
    Gson gson = new Gson();
    JsonObject js = gson.fromJson(hboPlanStr, JsonObject.class);

    // Without a TaskResource key, the strict parse uses the whole object as the plan section.
    if (!parseVersion2 && js.has(HBOPlanParser.TASK_RESOURCE)) {
      js = (JsonObject) js.get(HBOPlanParser.TASK_RESOURCE);
    } else if (parseVersion2) {
      if (!js.has(TASK_RESOURCE2)) {
        return null;
      }
      js = (JsonObject) js.get(TASK_RESOURCE2);
    }

    // For {"plan1":{...},"plan2":{...}} the plans are tried in turn, and the first that yields a
    // plan for the job wins, even if a later one would also match.
    if (isMultiPlan(js)) {
      for (Map.Entry<String, JsonElement> entry : js.entrySet()) {
        JsonObject item = (JsonObject) entry.getValue();
        HBOTaskPlan hboTaskPlan = getHBOTaskPlan(item, jobId, taskNames, parseVersion2);
        if (hboTaskPlan != null) {
          return hboTaskPlan;
        }
      }
    } else {
      return getHBOTaskPlan(js, jobId, taskNames, parseVersion2);
    }
    return null;
  }

  /**
   * Returns null when the job id is absent or, for the strict parse, when the task names differ.
   */
  private static HBOTaskPlan getHBOTaskPlan(JsonObject js, String jobId, List<String> taskNames, boolean parseVersion2) {
    if (js.has(jobId)) {
      JsonObject plan = js.get(jobId).getAsJsonObject();
      if (parseVersion2) {
        return initialHBOPlan(plan, jobId);
      }
      if (isPlanMatched(plan, taskNames)) {
        HBOTaskPlan hboTaskPlan = initialHBOPlan(plan, jobId);
        hboTaskPlan.setFullMatched(true);
        return hboTaskPlan;
      }
    }
    return null;
  }

  /**
   * Compares the plan's task keys, taken from under Task if present, with the job's task names by
   * count and membership. Keys M1 and R2 match the names [M1, R2] but not [M1, R2, R3].
   */
  private static boolean isPlanMatched(JsonObject plan, List<String> taskNames) {
    JsonObject js = plan;
    if (js.has(TASK)) {
      js = js.getAsJsonObject(TASK);
    }
    if (js.size() != taskNames.size()) {
      return false;
    }
    for (Map.Entry<String, JsonElement> entry : js.entrySet()) {
      if (!taskNames.contains(entry.getKey())) {
        return false;
      }
    }
    return true;
  }

  private static TaskResource initialTaskResource(JsonObject res) {
    // -1 marks cpu, memory or instance as absent from the entry; callers apply only positive
    // values.
    int cpu = -1, mem = -1, val = -1;
    if (res.has(Resource.CPU.getName())) {
      cpu = res.get(Resource.CPU.getName()).getAsInt();
    }
    if (res.has(Resource.MEMORY.getName())) {
      mem = res.get(Resource.MEMORY.getName()).getAsInt();
    }
    if (res.has(Resource.INSTANCE.getName())) {
      val = res.get(Resource.INSTANCE.getName()).getAsInt();
    }

    // Optional fields go through the builder, which defaults them to -1.
    TaskResource.Builder builder = new TaskResource.Builder(cpu, mem, val);
    if (res.has(Resource.HISTORY_INSTANCE.getName())) {
      builder.historyInstance(res.get(Resource.HISTORY_INSTANCE.getName()).getAsInt());
    }
    if (res.has(Resource.OUTPUT_RECORDS.getName())) {
      builder.outputRecords(res.get(Resource.OUTPUT_RECORDS.getName()).getAsDouble());
    }
    if (res.has(Resource.OUTPUT_BYTES.getName())) {
      builder.outputBytes(res.get(Resource.OUTPUT_BYTES.getName()).getAsDouble());
    }
    if (res.has(Resource.RUNNING_TIME.getName())) {
      builder.runningTime(res.get(Resource.RUNNING_TIME.getName()).getAsInt());
    }

    return builder.build();
  }

  /**
   * A plan with an Attribute object yields the job running time (-1 if absent) and takes its tasks
   * from Task, which gives no task entries if Task is missing. Without Attribute, the plan object
   * itself is read as the task map.
   */
  private static HBOTaskPlan initialHBOPlan(JsonObject plan, String jobId) {
    HBOTaskPlan hboTaskPlan = new HBOTaskPlan();
    JsonObject task = plan;
    if (plan.has(ATTRIBUTE)) {
      JsonObject attribute = plan.getAsJsonObject(ATTRIBUTE);
      hboTaskPlan.addJobRunningTime(jobId,
          attribute.has(Resource.RUNNING_TIME.getName()) ?
              attribute.get(Resource.RUNNING_TIME.getName()).getAsInt() : -1);

      task = plan.has(TASK) ? plan.getAsJsonObject(TASK) : null;
    }

    if (task == null) {
      return hboTaskPlan;
    }
    for (Map.Entry<String, JsonElement> entry : task.entrySet()) {
      String name = entry.getKey().toString();
      // Each task value must be a JSON object. A failed cast is a ClassCastException, a
      // RuntimeException that HBOHandler catches.
      JsonObject res = (JsonObject) entry.getValue();
      hboTaskPlan.addTaskResource(jobId, name, initialTaskResource(res));
    }
    return hboTaskPlan;
  }

  // a first key containing "plan" means the HBO plan holds multiple plans.
  public static boolean isMultiPlan(JsonObject hboPlan) {
    // Reads only the first key of the object; an empty object makes next() throw
    // NoSuchElementException.
    return ((String) hboPlan.entrySet().iterator().next().getKey()).indexOf(PLAN) >= 0;
  }

  /**
   * The first letter of the id decides the task kind, case-sensitively: ids starting with M count
   * as map tasks.
   */
  public static boolean isMapTask(String taskName) {
    return taskName.startsWith("M");
  }
}

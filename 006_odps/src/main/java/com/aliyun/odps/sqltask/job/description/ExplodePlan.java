/*
 * Decides how far to scale up task instance counts when a task's real instance count exceeds its
 * historical average. The public addExplodeInfo compares each task against history and stores a
 * ratio keyed by the number in its name. calcExplodeInst then scales a task by the largest stored
 * ratio among the ids after the first underscore of its name, caps the result, and stores that
 * task's own ratio in turn. getExplodeRatio exports the ratios of names starting with M as JSON.
 */
package com.aliyun.odps.sqltask.job.description;

import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExplodePlan {
  /**
   * explodeRatio is real over average as a double, e.g. 300 over 100 gives 3.0.
   */
  class ExplodeInfo {
    public String taskName;
    public Integer avgInst = -1;
    public Integer readlInst = -1;
    public Double explodeRatio = -1.0;

    public ExplodeInfo(String name, Integer avg, Integer real) {
      taskName = name;
      avgInst = avg;
      readlInst = real;
      explodeRatio = real.doubleValue() / avg;
    }
  }

  private Map<String, Integer>                   history       = new HashMap<>();
  /**
   * Keyed by task id, so a later entry for the same id replaces the earlier one.
   */
  private Map<Integer, ExplodeInfo>              explodePlan   = new HashMap<>();
  private List<String>                           taskListSetByHbo = new ArrayList<>();
  private Integer                                explodeMax    = 1999;
  /**
   * The default is below 1.0, so the public addExplodeInfo records nothing until a threshold of at
   * least 1.0 is set.
   */
  private Double                                 minRatio      = -1.0;
  private Logger                                 logger        = SqlTaskLogger.getLogger();

  public void setHistory(Map<String, Integer> his){
    history = his;
  }

  public void addTaskSetByHbo(List<String> names) { taskListSetByHbo.addAll(names); }

  public List<String> getTasksSetByHbo() { return taskListSetByHbo; }

  public void setRatioThreshold(Double ratio) { minRatio = ratio; }

  public void setExplodeMaxInst(Integer inst) { explodeMax = inst; }

  /**
   * Records the task only when it has a positive history average and real exceeds it by at least
   * the threshold: with average 100 and threshold 2.0, real 250 is stored with ratio 2.5, while
   * real 150 is not.
   */
  public void addExplodeInfo(String name, Integer real){
    if (!history.containsKey(name) || minRatio < 1.0) {
      return;
    }

    Integer avg = history.get(name);
    if (avg <= 0) {
      logger.info("Skip explode", name, "Avg", String.valueOf(avg));
      return;
    } else if (real <= avg || (real.doubleValue() / avg) < minRatio) {
      logger.info("Task", name, "Avg", String.valueOf(avg), "Real", String.valueOf(real), "Ratio", String.valueOf(minRatio));
      return;
    } else {
      logger.info("Add explode info", name,  "Ratio",  String.valueOf(real.doubleValue()/avg));
      explodePlan.put(getTaskId(name), new ExplodeInfo(name, avg, real));
    }
  }

  private void addExplodeInfo(String name, Double ratio, Integer real) {
    if (ratio <= 1.0) {
      logger.info("Skip explode", name, "Ratio", String.valueOf(ratio));
      return;
    } else {
      logger.info("Add explode info", name, "Ration ", String.valueOf(ratio));
      // Back-derives the average from the capped count: 1999 instances at ratio 2.5 give 799 after
      // truncation.
      explodePlan.put(getTaskId(name), new ExplodeInfo(name, Double.valueOf(real / ratio).intValue(), real));
    }
  }

  public Integer calcExplodeInst(String name, Integer origInst){
    // Names without an underscore keep their count; every segment after the first underscore must
    // be numeric, or Integer.valueOf throws.
    String[] split = name.split("_");
    if (split.length == 0) {
      throw new RuntimeException("Invalid task name:" + name);
    }
    if (split.length == 1) {
      return origInst;
    }

    Double maxRatio = -1.0;
    for (int i = 1; i < split.length; i++) {
      Integer taskId = Integer.valueOf(split[i]);
      if (explodePlan.containsKey(taskId) && (explodePlan.get(taskId).explodeRatio > maxRatio)) {
        maxRatio = explodePlan.get(taskId).explodeRatio;
      }
    }

    // Example: 100 instances with a largest ratio of 2.5 give 250, while 1000 at 2.5 would give
    // 2500 and be capped at explodeMax.
    Double ret = origInst.doubleValue();
    if (maxRatio > 1.0) {
      ret *= maxRatio;
      ret = Math.min(ret, explodeMax);
      addExplodeInfo(name, maxRatio, ret.intValue());
    }

    logger.info("Explode", name, "Orig", String.valueOf(origInst), "Ratio", String.valueOf(maxRatio),
        "MaxInst", String.valueOf(explodeMax), "FinalInst", String.valueOf(ret));
    return ret.intValue();
  }

  public String getExplodeRatio(){
    Map<String, Double> ret = new HashMap<String, Double>();
    for (ExplodeInfo info : explodePlan.values()) {
      if (info.taskName.startsWith("M")) {
        ret.put(info.taskName, info.explodeRatio);
      }
    }

    return new Gson().toJson(ret);
  }

  /**
   * Takes the text between the first character and the first underscore, so "M12_3" yields 12.
   */
  private Integer getTaskId(String name){
    return Integer.valueOf(name.split("_")[0].substring(1));
  }
}

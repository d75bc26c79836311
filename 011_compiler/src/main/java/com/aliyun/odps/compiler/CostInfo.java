/*
 * Holds a query's cost estimate together with error, task and data-source details. The SQL
 * estimate in Cost is a CostEstimation, which inherits the summable input sizes and debug entries
 * of Inputs, so per-input figures can be folded in with Inputs.add. clean then strips the fields
 * that should not travel with the result, and it drops debug entries unless the caller allows
 * them.
 */
package com.aliyun.odps.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CostInfo {

    public Cost Cost = new Cost();
    public Exception e = null;
    public Map<String, Map<String, String>> tasks;
    public Map<String, String> externalDataSource = new HashMap<>();

    public Boolean isScriptMode;
    public Boolean hasInsubquery;

  public static class Cost {
    public CostEstimation SQL;
  }

  public static class CostEstimation extends Inputs {
    public long UDF;
    public double Complexity;
  }

  public static class Inputs {
    public long Input = 0;
    public Long InputOSS;
    public Long InputOTS;
    public List<DebugInfo> debugInfo;

    public Inputs() {
      this.debugInfo = new ArrayList<>();
    }


    /**
     * Folds another input total into this one: Input is summed directly, and the nullable OSS/OTS
     * sizes are null only when both sides are null. For example, null plus 5 gives 5. A null
     * argument leaves this object unchanged.
     */
    public void add(Inputs inputs) {
      if (inputs == null)
        return;
      Input += inputs.Input;
      InputOSS = add(InputOSS, inputs.InputOSS);
      InputOTS = add(InputOTS, inputs.InputOTS);
      debugInfo = merge(debugInfo, inputs.debugInfo);
    }

    private Long add(Long l1, Long l2) {
      if (l1 == null) {
        return l2;
      } else if (l2 == null) {
        return l1;
      } else {
        return l1 + l2;
      }
    }

    /**
     * Appends d2 into d1 in place rather than copying. When d1 is null, d2 itself is adopted, so
     * both Inputs objects then share one list.
     */
    private List<DebugInfo> merge(List<DebugInfo> d1, List<DebugInfo> d2) {
      if (d1 == null) {
        return d2;
      } else if (d2 == null) {
        return d1;
      } else {
        d1.addAll(d2);
        return d1;
      }
    }

  }

  public static class DebugInfo {
    public String project;
    public String table;
    public long totalSize;
    public long usedSize;
    public String additional;

    public DebugInfo(String project, String table, long totalSize, long usedSize) {
      this.project = project;
      this.table = table;
      this.totalSize = totalSize;
      this.usedSize = usedSize;
    }
  }

  /**
   * Nulls the exception, external sources and mode flags, leaving tasks and Cost in place.
   */
  public void clean(boolean allowDebugInfo) {
    e = null;
    externalDataSource = null;
    isScriptMode = null;
    hasInsubquery = null;

    // Debug entries are removed only when not allowed, and only if both Cost and its SQL estimate
    // exist.
    if (!allowDebugInfo) {
      if (Cost != null && Cost.SQL != null)
        Cost.SQL.debugInfo = null;
    }
  }

}

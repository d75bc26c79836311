package org.apache.calcite.plan.volcano;

import org.apache.calcite.rel.RelNode;

/**
 * Reaches the planner's package-private plan extraction for subsets that already hold a best plan.
 */
public class VolcanoPlannerUtil {

  /**
   * This class lives in Calcite's package to reach the package-private method. The subset must
   * already have a best plan.
   */
  public static RelNode buildCheapestPlan(VolcanoPlanner planner, RelSubset subset) {
    return subset.buildCheapestPlan(planner);
  }
}

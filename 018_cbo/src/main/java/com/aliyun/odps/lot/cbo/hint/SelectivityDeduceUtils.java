package com.aliyun.odps.lot.cbo.hint;

import com.aliyun.odps.lot.cbo.rel.OdpsFilter;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalFilter;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;

/**
 * Carries the selectivity a hint gave a filter over to the filters rules build from it.
 */
public class SelectivityDeduceUtils {

  /** The selectivity the filter carries, or null when it has none. */
  public static Double getSelectivityOnAggressiveHint(Filter filter) {
    // Only OdpsFilter carries a selectivity; any other filter gives null.
    return filter instanceof OdpsFilter ? ((OdpsFilter) filter).getSelectivity() : null;
  }

  /**
   * The logical filter rebuilt with the selectivity; any other node, or a null selectivity,
   * leaves the node as it is.
   */
  public static RelNode applySelectivity(RelNode rel, Double selectivity) {
    if (selectivity == null || !(rel instanceof OdpsLogicalFilter)) {
      return rel;
    }
    Filter filter = (Filter) rel;
    // Input and condition are kept; only the selectivity changes.
    return OdpsLogicalFilter.create(filter.getInput(), filter.getCondition(), selectivity);
  }
}

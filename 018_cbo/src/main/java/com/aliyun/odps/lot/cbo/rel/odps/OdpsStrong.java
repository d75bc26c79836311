package com.aliyun.odps.lot.cbo.rel.odps;

import org.apache.calcite.plan.Strong;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Null-rejection test used when an outer join is simplified under a filter.
 */
public class OdpsStrong {

  private OdpsStrong() {
  }

  /**
   * Whether {@code filter} can't be true when every column in {@code nullColumns} is null, so
   * the rows an outer join pads with nulls on that side are removed by the filter.
   */
  public static boolean is(RexNode filter, ImmutableBitSet nullColumns) {
    // Calcite's Strong decides it: true when the filter is null or false whenever all the given
    // columns are null.
    return Strong.isNotTrue(filter, nullColumns);
  }
}

/*
 * Distinct-row-count handler whose generic RelNode overload answers null, meaning unknown. SOURCE
 * registers it for DISTINCT_ROW_COUNT. Row-count code that reads an unknown count takes its
 * fallbacks: a join key NDV of 2.0, or fixed ratios for aggregates.
 */
package com.aliyun.odps.lot.cbo.rel.metadata.naive;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMdDistinctRowCount;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.BuiltInMethod;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Distinct row count naive implementation.
 */
public class OdpsNaiveRelMdDistinctRowCount extends RelMdDistinctRowCount {
  public static final RelMetadataProvider SOURCE = ReflectiveRelMetadataProvider.reflectiveSource(
      BuiltInMethod.DISTINCT_ROW_COUNT.method, new OdpsNaiveRelMdDistinctRowCount());

  /**
   * Always return null directly.
   */
  public Double getDistinctRowCount(RelNode rel, RelMetadataQuery mq,
                                    ImmutableBitSet groupKey, RexNode predicate) {
    return null;
  }
}

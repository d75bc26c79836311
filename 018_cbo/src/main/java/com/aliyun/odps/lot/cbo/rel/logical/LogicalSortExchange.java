/*
 * Logical node that redistributes its input by a distribution and sorts the rows by a collation;
 * it only stores these and rebuilds itself on copy.
 */
package com.aliyun.odps.lot.cbo.rel.logical;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.SortExchange;

/** Logical sort exchange, built by the sort exchange factory. */
public final class LogicalSortExchange extends SortExchange {

  public LogicalSortExchange(RelOptCluster cluster, RelTraitSet traitSet, RelNode input,
                             RelDistribution distribution, RelCollation collation) {
    super(cluster, traitSet, input, distribution, collation);
  }

  /**
   * The copy keeps the cluster and takes everything else from its arguments, so the input, traits,
   * distribution or collation can all change in one call.
   */
  @Override
  public SortExchange copy(RelTraitSet traitSet, RelNode newInput,
                           RelDistribution newDistribution, RelCollation newCollation) {
    return new LogicalSortExchange(getCluster(), traitSet, newInput, newDistribution,
        newCollation);
  }
}

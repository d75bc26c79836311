package com.aliyun.odps.lot.cbo.rel;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rex.RexNode;

/**
 * A filter that may carry an estimated selectivity (null when unknown), which the row count
 * metadata uses instead of guessing from the condition.
 */
public abstract class OdpsFilter extends Filter {
  /**
   * Null when unknown.
   */
  protected final Double selectivity;

  protected OdpsFilter(RelOptCluster cluster, RelTraitSet traits, RelNode child,
                       RexNode condition) {
    this(cluster, traits, child, condition, null);
  }

  protected OdpsFilter(RelOptCluster cluster, RelTraitSet traits, RelNode child,
                       RexNode condition, Double selectivity) {
    super(cluster, traits, child, condition);
    this.selectivity = selectivity;
  }

  public Double getSelectivity() {
    return selectivity;
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    // Selectivity enters the digest only when set, so filters that differ only in it stay distinct
    // plan nodes, while a filter without it digests like a plain one.
    return super.explainTerms(pw).itemIf("selectivity", selectivity, selectivity != null);
  }
}

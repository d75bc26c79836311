/*
 * Defines the logical filter node built on OdpsFilter, which carries an optional estimated
 * selectivity alongside the condition. create chooses a starting trait set from the cluster config
 * and then sets the NONE convention. The copy overloads either rebuild the node with new traits,
 * input and condition while keeping the selectivity, or keep everything except the selectivity.
 */
package com.aliyun.odps.lot.cbo.rel.logical;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsFilter;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;

public class OdpsLogicalFilter extends OdpsFilter {

  protected OdpsLogicalFilter(RelOptCluster cluster, RelTraitSet traitSet, RelNode child,
      RexNode condition) {
    super(cluster, traitSet, child, condition);
  }

  // Create a filter with the specified estimated selectivity.
  protected OdpsLogicalFilter(RelOptCluster cluster, RelTraitSet traitSet, RelNode child,
      RexNode condition,
      Double selectivity) {

    super(cluster, traitSet, child, condition, selectivity);
  }

  public static OdpsLogicalFilter create(RelNode input, RexNode condition) {
    return create(input, condition, null /* selectivity */);
  }

  public static OdpsLogicalFilter create(final RelNode input, RexNode condition,
      Double selectivity) {

    RelTraitSet traitSet;
    // With shuffle removal enabled, the filter keeps the input's traits, so whatever the input
    // carries beyond its convention passes through; otherwise it starts from the cluster's default
    // traits.
    if (OdpsRelContext.getInstance(input.getCluster()).getConfig().isShuffleRemoveEnabled()) {
      traitSet = input.getTraitSet();
    } else {
      traitSet = input.getCluster().traitSet();
    }
    traitSet = traitSet.replace(Convention.NONE);
    return new OdpsLogicalFilter(input.getCluster(), traitSet, input, condition, selectivity);
  }

  @Override
  public OdpsLogicalFilter copy(RelTraitSet traitSet, RelNode input, RexNode condition) {
    assert traitSet.containsIfApplicable(Convention.NONE);
    return new OdpsLogicalFilter(
        getCluster(), traitSet, input, condition, selectivity);
  }

  public OdpsLogicalFilter copy(Double selectivity) {
    return new OdpsLogicalFilter(
        getCluster(), getTraitSet(), getInput(), getCondition(), selectivity);
  }


}

/*
 * Defines a physical aggregate in the ODPS convention, costed at one CPU unit per input row per
 * aggregate call and no I/O. Instances come from the constructor, from copy, or from the static
 * create factory. All three pass through the constructor, which converts the trait set with
 * RelTraitSetUtil.convertDelivered before handing it to AbstractAggregate. refTransform rebuilds
 * the node after the input's columns are renumbered, applying the one input mapping to the
 * aggregate calls, the group set and the traits.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;
import org.apache.calcite.util.mapping.Mappings;

public class OdpsPhysicalSortedAggregate extends AbstractAggregate implements OdpsPRel {

  protected OdpsPhysicalSortedAggregate(RelOptCluster cluster, RelTraitSet traitSet, RelNode input,
                                        ImmutableBitSet groupSet, boolean indicator,
                                        List<AggregateCall> aggCalls, Phase phase, Method method) {
    // Every construction path lands here, so copy and create both get delivered-trait conversion.
    // The null fills the superclass argument between indicator and aggCalls.
    super(cluster, RelTraitSetUtil.convertDelivered(traitSet), input, groupSet, indicator, null,
          aggCalls, phase, method);
  }

  @Override
  public AbstractAggregate copy(RelNode input, ImmutableBitSet groupSet,
                                List<AggregateCall> aggCalls,
                                Phase phase, Method method) {
    // Cluster, trait set and indicator come from this node; only the arguments passed in change.
    return new OdpsPhysicalSortedAggregate(getCluster(), traitSet, input,
                                           groupSet, indicator, aggCalls, phase, method);
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    double dInputRows = mq.getRowCount(input);
    // CPU grows linearly with both factors: 3 aggregate calls over 1,000 input rows give 3,000,
    // and zero calls give zero however large the input is. The cost's row count is this node's
    // estimated output row count, not the input's.
    double dCpu = aggCalls.size() * dInputRows;
    double dIo = 0;
    return planner.getCostFactory().makeCost(mq.getRowCount(this), dCpu, dIo);
  }

  @Override
  public boolean isIdentical(RelNode rel) {
    // Besides the superclass checks, the other node must be this exact class or a subclass of it.
    return rel instanceof OdpsPhysicalSortedAggregate && super.isIdentical(rel);
  }

  @Override
  public int getSignature(boolean denoise) {
    return super.getSignature(denoise);
  }

  public static OdpsPhysicalSortedAggregate create(RelTraitSet traitSet, RelNode input,
                                                   ImmutableBitSet groupSet,
                                                   boolean indicator,
                                                   List<AggregateCall> aggCalls,
                                                   Phase phase,
                                                   Method method) {
    RelOptCluster cluster = input.getCluster();
    // With the indicator set, the group set becomes the contiguous range of cardinality + 1 bits
    // starting at 0. For example, {2, 5} becomes {0, 1, 2}.
    if (indicator) {
      groupSet = ImmutableBitSet.range(groupSet.cardinality() + (indicator ? 1 : 0));
    }
    return new OdpsPhysicalSortedAggregate(cluster, traitSet, input, groupSet, indicator, aggCalls,
                                           phase, method);
  }

  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
    return getTransitionInfoInternal(parentTraits, true);
  }

  @Override
  public Pair<RelNode, Mapping> refTransform(List<Mapping> inputsMapping, List<RelNode> newInputs) {
    assert inputsMapping.size() == 1 && newInputs.size() == 1;
    Mapping mapping = inputsMapping.get(0);
    // Each call's argument references are renumbered through the input mapping, and null aggregate
    // calls stay null.
    List<AggregateCall> newAggCall =
        aggCalls == null ? null : aggCalls.stream().map(a -> a.transform(mapping)).collect
            (Collectors.toList());
    ImmutableBitSet newGroupSet = groupSet == null ? null : Mappings.apply(mapping, groupSet);
    // The indicator is passed as false, so create keeps the mapped group set instead of replacing
    // it with a range. The null second element of the result reports no output mapping.
    AbstractAggregate newNode =
        create(RelTraitSetUtil.applyStrict(getTraitSet(), mapping), newInputs.get(0), newGroupSet,
               false, newAggCall, phase, method);
    return Pair.of(newNode, null);
  }
}

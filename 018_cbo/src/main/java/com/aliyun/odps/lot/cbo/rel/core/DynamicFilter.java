/*
 * Represents a single-input node that marks its probe input as producing or consuming a dynamic
 * filter, keyed by column indexes and a seq number; cluster and traits come from the probe.
 */
package com.aliyun.odps.lot.cbo.rel.core;

import java.util.List;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.util.ImmutableIntList;

public abstract class DynamicFilter extends SingleRel {
  protected final ImmutableIntList keys;
  protected final int seq;
  protected final EndPointType type;
  /**
   * EndPoint type: producer/consumer, to indicate if the operator
   * produces or consumes a dynamic filter.
   */
  public enum EndPointType {
    PRODUCER,
    CONSUMER,
  }

  public DynamicFilter(RelNode probe,
                       List<Integer> keys,
                       int seq,
                       EndPointType type) {
    super(probe.getCluster(), probe.getTraitSet(), probe);
    // Copied into an immutable list, so later changes to the caller's list do not reach this node.
    this.keys = ImmutableIntList.copyOf(keys);
    this.seq = seq;
    this.type = type;
  }

  public ImmutableIntList getKeys() {
    return keys;
  }

  public int getSeq() {
    return seq;
  }

  public EndPointType getType() {
    return type;
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    // The given trait set is not used; only the input and current keys are passed on, so seq and
    // type must be kept by the subclass's copy.
    return copy(sole(inputs), keys);
  }

  public abstract RelNode copy(RelNode input, List<Integer> keys);
}

// End DynamicFilter.java

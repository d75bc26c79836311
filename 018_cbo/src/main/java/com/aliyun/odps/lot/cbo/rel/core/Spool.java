/*
 * Represents a single-input node that spools its input, recording the common projected column
 * indexes, with a row type supplied by the caller.
 */
package com.aliyun.odps.lot.cbo.rel.core;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.util.ImmutableIntList;

/**
 * Relational expression that represents a spool over the common projected
 * fields of its input.
 */
public abstract class Spool extends SingleRel {

  protected final ImmutableIntList commonProjects;

  protected Spool(RelOptCluster cluster,
                  RelTraitSet traits,
                  RelNode input,
                  List<Integer> projects,
                  RelDataType rowType) {
    super(cluster, traits, input);
    this.rowType = rowType;
    // Copied into an immutable list, so the caller's list can change without affecting the node.
    this.commonProjects = ImmutableIntList.copyOf(projects);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    // Returns this node when the inputs are equal and the trait set is the very same object;
    // otherwise the subclass builds a copy with the same columns.
    if (getInputs().equals(inputs)
        && traitSet == getTraitSet()) {
      return this;
    }
    return copy(traitSet, sole(inputs), commonProjects);
  }

  public abstract RelNode copy(RelTraitSet traitSet, RelNode input, List<Integer> commonProjects);

  public ImmutableIntList getCommonProjects() {
    return commonProjects;
  }
}

// End Spool.java

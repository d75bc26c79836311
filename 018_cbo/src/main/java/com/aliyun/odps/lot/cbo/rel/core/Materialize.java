/*
 * Represents a single-input node that materializes a list of input column indexes and reports a
 * row type supplied by the caller. copy passes the same columns and row type to the subclass's
 * copy.
 */
package com.aliyun.odps.lot.cbo.rel.core;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.rel.type.RelDataType;

/**
 * Relational expression that materializes the given columns of its input.
 */
public abstract class Materialize extends SingleRel {

  protected final List<Integer> materializeColumns;

  protected Materialize(RelOptCluster cluster, RelTraitSet traits,
                        RelNode input, List<Integer> materializeColumns, RelDataType rowType) {
    super(cluster, traits, input);
    this.materializeColumns = materializeColumns;
    // Setting rowType directly makes Calcite report this type instead of calling deriveRowType.
    this.rowType = rowType;
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    return copy(traitSet, sole(inputs), materializeColumns, rowType);
  }

  public abstract RelNode copy(RelTraitSet traitSet, RelNode input, List<Integer> materializeColumns, RelDataType rowType);

  public List<Integer> getMaterializeColumns() {
    return materializeColumns;
  }
}

// End Materialize.java

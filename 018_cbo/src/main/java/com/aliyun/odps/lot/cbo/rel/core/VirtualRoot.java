package com.aliyun.odps.lot.cbo.rel.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.type.RelDataType;

/**
 * Joins several plan roots (e.g. the branches of a split union or the sinks of a multi-insert)
 * under one node, so they are planned together. It outputs no columns.
 */
public abstract class VirtualRoot extends AbstractRelNode {

  protected final List<RelNode> inputs;

  protected VirtualRoot(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs) {
    super(cluster, traitSet);
    // Copied so that replaceInput changes this node's list and not the caller's.
    this.inputs = new ArrayList<>(inputs);
  }

  @Override
  public List<RelNode> getInputs() {
    return inputs;
  }

  @Override
  public void replaceInput(int ordinalInParent, RelNode p) {
    inputs.set(ordinalInParent, p);
  }

  @Override
  protected RelDataType deriveRowType() {
    // An empty struct type: the node outputs no columns, whatever its inputs give.
    return getCluster().getTypeFactory().builder().build();
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    super.explainTerms(pw);
    for (int i = 0; i < inputs.size(); i++) {
      // Each input gets its own numbered name, since the number of inputs varies.
      pw.input("input#" + i, inputs.get(i));
    }
    return pw;
  }
}

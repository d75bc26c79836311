/*
 * Gathers several plan roots as the inputs of one logical node in the NONE convention; create
 * returns a lone root as it is.
 */
package com.aliyun.odps.lot.cbo.rel.logical;

import com.aliyun.odps.lot.cbo.rel.core.VirtualRoot;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;

public class LogicalVirtualRoot extends VirtualRoot {

  protected LogicalVirtualRoot(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs) {
    super(cluster, traitSet, inputs);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    return new LogicalVirtualRoot(getCluster(), traitSet, inputs);
  }

  /** A single root needs no virtual root and is returned as it is. */
  public static RelNode create(List<RelNode> inputs) {
    // A null or empty list throws rather than building a node with no inputs.
    if (inputs == null || inputs.isEmpty()) {
      throw new UnsupportedOperationException("Input of virtual root is null or empty.");
    } else if (inputs.size() == 1) {
      return inputs.get(0);
    }
    // The first input's cluster is used for the whole node; three roots, for example, give one
    // node with those three inputs in their order.
    RelOptCluster cluster = inputs.get(0).getCluster();
    return new LogicalVirtualRoot(cluster, cluster.traitSetOf(Convention.NONE), inputs);
  }
}

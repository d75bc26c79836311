/*
 * Logical-convention form of the expand node. create builds it in the input's cluster, and copy
 * reproduces it with the same row type, projections and expand-id index.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;

public final class OdpsLogicalExpand extends OdpsExpand {

  public OdpsLogicalExpand(RelOptCluster cluster, RelTraitSet traits, RelNode input,
                           RelDataType outputRowType, List<List<RexNode>> projects, int expandIdIndex) {
    super(cluster, traits, input, outputRowType, projects, expandIdIndex);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    return new OdpsLogicalExpand(getCluster(), traitSet, inputs.get(0), outputRowType, projects, expandIdIndex);
  }

  public static OdpsLogicalExpand create(RelNode input, RelDataType outputRowType,
                                       List<List<RexNode>> projects, int expandIdIndex) {
    RelOptCluster cluster = input.getCluster();
    // Convention.NONE marks the node as logical, with no physical implementation chosen yet.
    RelTraitSet traitSet = cluster.traitSetOf(Convention.NONE);
    return new OdpsLogicalExpand(input.getCluster(), traitSet, input, outputRowType, projects, expandIdIndex);
  }
}

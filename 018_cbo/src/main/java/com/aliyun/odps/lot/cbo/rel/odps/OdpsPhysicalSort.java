/*
 * Physical sort node in the ODPS convention, with no behaviour of its own beyond Calcite's Sort.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rex.RexNode;

/**
 * Physical sort; with a fetch and no collation it is a limit.
 */
public class OdpsPhysicalSort extends Sort implements OdpsRel {

  public OdpsPhysicalSort(RelOptCluster cluster, RelTraitSet traits, RelNode input,
                          RelCollation collation, RexNode offset, RexNode fetch) {
    super(cluster, traits, input, collation, offset, fetch);
  }

  /**
   * Only the cluster is kept; every other part comes from the arguments, so Sort helpers that
   * change the input, collation, offset or fetch still produce an OdpsPhysicalSort.
   */
  @Override
  public OdpsPhysicalSort copy(RelTraitSet traitSet, RelNode newInput, RelCollation newCollation,
                               RexNode offset, RexNode fetch) {
    return new OdpsPhysicalSort(getCluster(), traitSet, newInput, newCollation, offset, fetch);
  }
}

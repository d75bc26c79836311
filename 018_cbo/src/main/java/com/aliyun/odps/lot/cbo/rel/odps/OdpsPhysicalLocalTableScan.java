package com.aliyun.odps.lot.cbo.rel.odps;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;

/**
 * A table scan that local mode reads directly, without a distributed job; converted like any
 * physical scan, after which the plan runs in local mode.
 */
public class OdpsPhysicalLocalTableScan extends OdpsPhysicalTableScan {

  public OdpsPhysicalLocalTableScan(RelOptCluster cluster, RelTraitSet traitSet,
                                    RelOptTable table) {
    super(cluster, traitSet, table);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    // Overridden so that a copy stays a local scan and does not become a plain physical scan.
    // There is no input, so the inputs argument is ignored.
    return new OdpsPhysicalLocalTableScan(getCluster(), traitSet, table);
  }
}

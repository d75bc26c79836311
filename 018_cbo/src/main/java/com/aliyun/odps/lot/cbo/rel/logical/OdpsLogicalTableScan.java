package com.aliyun.odps.lot.cbo.rel.logical;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;

/**
 * Logical scan of an ODPS table; the physical scan rule turns it into a scan that carries the
 * table's distribution and collation.
 */
public final class OdpsLogicalTableScan extends TableScan {

  /**
   * Package-private: code outside the package builds through create, which fixes the NONE
   * convention.
   */
  OdpsLogicalTableScan(RelOptCluster cluster, RelTraitSet traitSet, RelOptTable table) {
    super(cluster, traitSet, table);
  }

  public static OdpsLogicalTableScan create(RelOptCluster cluster, RelOptTable relOptTable) {
    return new OdpsLogicalTableScan(cluster, cluster.traitSetOf(Convention.NONE), relOptTable);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    assert traitSet.containsIfApplicable(Convention.NONE);
    assert inputs.isEmpty();
    // The scan has no inputs and only the NONE convention, so it is returned as it is instead of a
    // new node; the asserts check this only when assertions are on.
    return this;
  }
}

package com.aliyun.odps.lot.cbo.rel.logical;

import com.aliyun.odps.lot.cbo.rel.odps.AbstractQueryableTableScan;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;

/**
 * A table scan that carries the operators pushed into it as its sub plan, in the NONE convention.
 */
public class LogicalQueryableTableScan extends AbstractQueryableTableScan {

  protected LogicalQueryableTableScan(RelOptCluster cluster, RelTraitSet traitSet,
                                      TableScan scan) {
    super(cluster, traitSet, scan.getTable());
    // A queryable scan hands over its sub plan root, so sub plans do not nest; any other scan
    // becomes the root itself.
    push(scan instanceof AbstractQueryableTableScan
        ? ((AbstractQueryableTableScan) scan).getRoot() : scan);
  }

  /** A queryable scan over the scan's table; a queryable scan's sub plan is taken over. */
  public static LogicalQueryableTableScan create(RelOptCluster cluster, TableScan scan) {
    return new LogicalQueryableTableScan(cluster, cluster.traitSetOf(Convention.NONE), scan);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    // Passing this takes over this scan's sub plan; inputs is ignored, as a scan has none.
    return new LogicalQueryableTableScan(getCluster(), traitSet, this);
  }
}

/*
 * Builds the logical node that writes its input into a table, optionally into a partition, with
 * statistics, an overwrite flag and projected expressions; create and copy both pass all of these
 * unchanged to the TableSink base.
 */
package com.aliyun.odps.lot.cbo.rel.logical;

import com.aliyun.odps.lot.cbo.rel.RelOptPartition;
import com.aliyun.odps.lot.cbo.rel.core.TableSink;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;

/**
 * Logical table sink, in the NONE convention; the dynamic partition rule turns it into an
 * OdpsPhysicalTableSink.
 */
public class LogicalTableSink extends TableSink {

  protected LogicalTableSink(RelOptCluster cluster, RelTraitSet traits, RelNode input,
                             RelOptTable table, RelOptPartition partition,
                             ImmutableList<StatisticEntry> stats, boolean isOverwrite,
                             List<RexNode> projects) {
    super(cluster, traits, input, table, partition, stats, isOverwrite, projects);
  }

  public static LogicalTableSink create(RelNode input, RelOptTable table,
                                        RelOptPartition partition,
                                        ImmutableList<StatisticEntry> stats,
                                        boolean isOverwrite, List<RexNode> projects) {
    RelOptCluster cluster = input.getCluster();
    // The trait set comes from the cluster, not from the input, so the sink starts in NONE with
    // the cluster's default traits whatever traits the input has.
    return new LogicalTableSink(cluster, cluster.traitSetOf(Convention.NONE), input, table,
        partition, stats, isOverwrite, projects);
  }

  /**
   * The copy keeps only the cluster and takes every other part, the table and overwrite flag
   * included, from its arguments, so a rewrite can change the target as well as the input.
   */
  @Override
  protected RelNode copy(RelTraitSet traitSet, RelNode input, RelOptTable table,
                         RelOptPartition partition, ImmutableList<StatisticEntry> stats,
                         boolean isOverwrite, List<RexNode> projects) {
    return new LogicalTableSink(getCluster(), traitSet, input, table, partition, stats,
        isOverwrite, projects);
  }
}

/*
 * Gives the logical form of an ad hoc sink, which holds output fields as expression-name pairs
 * over its input plus a seq string. create places the node in Convention.NONE on the input's
 * cluster.
 */
package com.aliyun.odps.lot.cbo.rel.logical;

import com.aliyun.odps.lot.cbo.rel.core.AdhocSink;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.Pair;

public class LogicalAdhocSink extends AdhocSink {

  protected LogicalAdhocSink(RelOptCluster cluster, RelTraitSet traits, RelNode input,
                             List<Pair<RexNode, String>> fields, String seq) {
    super(cluster, traits, input, fields, seq);
  }

  public static LogicalAdhocSink create(RelNode input, List<Pair<RexNode, String>> fields,
                                        String seq) {
    RelOptCluster cluster = input.getCluster();
    // Convention.NONE marks the node as logical and not yet implemented, like Calcite's own
    // logical nodes.
    return new LogicalAdhocSink(cluster, cluster.traitSetOf(Convention.NONE), input, fields, seq);
  }

  @Override
  protected RelNode copy(RelTraitSet traitSet, RelNode input) {
    // Only the traits and the input change; the field expressions and seq are carried over
    // unchanged from this node.
    return new LogicalAdhocSink(getCluster(), traitSet, input, fields, seq);
  }
}

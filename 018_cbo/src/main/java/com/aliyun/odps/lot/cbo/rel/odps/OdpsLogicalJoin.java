/*
 * Provides a Convention.NONE join node built on OdpsJoin that records whether semi-join handling
 * is already done, plus a converter rule that replaces a plain Calcite LogicalJoin with this node.
 * Nodes come from create, which uses the left input's cluster, or from the rule, which converts
 * both inputs to the join's simplified trait set. copy carries the source node's join details and
 * join info to the new node, so rewrites keep them.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.rel.OdpsJoin;

import java.util.Set;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttle;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rex.RexNode;

public final class OdpsLogicalJoin extends OdpsJoin {
  /**
   * Returned by isSemiJoinDone. It is false for every node built by the seven-argument
   * constructor, and that includes each node the converter rule creates.
   */
  private final boolean semiJoinDone;

  public OdpsLogicalJoin(
      RelOptCluster cluster,
      RelTraitSet traitSet,
      RelNode left,
      RelNode right,
      RexNode condition,
      JoinRelType joinType,
      Set<CorrelationId> variablesSet) {
    // The superclass takes variablesSet before joinType, the reverse of this constructor's
    // parameter order.
    super(cluster, traitSet, left, right, condition, variablesSet, joinType);
    this.semiJoinDone = false;
  }

  public OdpsLogicalJoin(
      RelOptCluster cluster,
      RelTraitSet traitSet,
      RelNode left,
      RelNode right,
      RexNode condition,
      JoinRelType joinType,
      Set<CorrelationId> variablesSet,
      boolean semiJoinDone) {
    super(cluster, traitSet, left, right, condition, variablesSet, joinType);
    this.semiJoinDone = semiJoinDone;
  }

  public static OdpsLogicalJoin create(
      RelNode left,
      RelNode right,
      RexNode condition,
      JoinRelType joinType,
      Set<CorrelationId> variablesSet,
      boolean semiJoinDone) {

    RelOptCluster cluster = left.getCluster();
    final RelTraitSet traitSet =
        cluster.traitSetOf(Convention.NONE);
    return new OdpsLogicalJoin(cluster, traitSet, left, right, condition,
        joinType, variablesSet, semiJoinDone);
  }

  public static OdpsLogicalJoin create(
      RelNode left,
      RelNode right,
      RexNode condition,
      JoinRelType joinType,
      Set<CorrelationId> variablesSet) {
    // Convenience form that starts the join with semiJoinDone set to false.
    return create(left, right, condition, joinType, variablesSet, false);
  }

  @Override
  public OdpsLogicalJoin copy(RelTraitSet traitSet, RexNode conditionExpr,
      RelNode left, RelNode right, JoinRelType joinType,
      boolean semiJoinDone) {
    // A copy must stay in Convention.NONE; this is checked only when assertions are enabled.
    assert traitSet.containsIfApplicable(Convention.NONE);

    // variablesSet comes from this node rather than from a parameter, so every copy keeps the
    // original correlation variables.
    OdpsLogicalJoin join = new OdpsLogicalJoin(this.getCluster(), traitSet, left,
        right, conditionExpr, joinType,
        this.variablesSet, semiJoinDone);
    // The constructor does not take join details or join info, so they are set from the source
    // node here. Without these two calls the copy would not carry them.
    join.setJoinDetails(getJoinDetails());
    join.setJoinInfo(getJoinInfo());
    return join;
  }

  public RelNode accept(RelShuttle shuttle) {
    return shuttle.visit(this);
  }

  @Override
  public boolean isSemiJoinDone() {
    return semiJoinDone;
  }

  public static final RelOptRule ODPS_LOGICAL_JOIN_RULE = new OdpsLogicalJoinRule();

  private static class OdpsLogicalJoinRule extends ConverterRule {

    private OdpsLogicalJoinRule() {
      // Both the source and target conventions are NONE, so the rule changes only the node class
      // and not the convention.
      super(LogicalJoin.class, Convention.NONE, Convention.NONE, "OdpsLogicalJoinRule");
    }

    @Override
    public RelNode convert(RelNode rel) {
      LogicalJoin join = (LogicalJoin) rel;

      // replace keeps every other trait of the source join and only pins the convention.
      final RelTraitSet traitSet = join.getTraitSet().replace(Convention.NONE);
      RelNode left = join.getInput(0);
      RelNode right = join.getInput(1);

      // Uses the seven-argument constructor, so the new node starts with semiJoinDone set to
      // false. Both inputs are requested in the simplified trait set.
      return new OdpsLogicalJoin(
          rel.getCluster(),
          traitSet,
          convert(left, traitSet.simplify()),
          convert(right, traitSet.simplify()),
          join.getCondition(),
          join.getJoinType(),
          join.getVariablesSet());
    }
  }

}

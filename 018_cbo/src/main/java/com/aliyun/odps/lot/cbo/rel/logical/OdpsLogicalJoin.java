/*
 * Defines the final logical join node in the NONE convention, adding a semiJoinDone flag to
 * OdpsJoin. The create factories take the cluster from the left input and set NONE traits, and the
 * shorter overload leaves the flag false. copy rebuilds the join with this node's variablesSet and
 * may carry over the join details and join info. The flag is fixed at construction and is only
 * read through isSemiJoinDone.
 */
package com.aliyun.odps.lot.cbo.rel.logical;

import com.aliyun.odps.lot.cbo.rel.OdpsJoin;

import java.util.Set;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttle;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;

public final class OdpsLogicalJoin extends OdpsJoin {

  /**
   * Set once by the constructors and returned by isSemiJoinDone; copy takes a new value as an
   * argument rather than reusing this one.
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
    final RelOptCluster cluster = left.getCluster();
    final RelTraitSet traitSet = cluster.traitSetOf(Convention.NONE);
    return new OdpsLogicalJoin(cluster, traitSet, left, right, condition, joinType, variablesSet,
        semiJoinDone);
  }

  public static OdpsLogicalJoin create(
      RelNode left,
      RelNode right,
      RexNode condition,
      JoinRelType joinType,
      Set<CorrelationId> variablesSet) {
    return create(left, right, condition, joinType, variablesSet, false);
  }

  @Override
  public OdpsLogicalJoin copy(RelTraitSet traitSet, RexNode conditionExpr, RelNode left,
      RelNode right,
      JoinRelType joinType, boolean semiJoinDone) {
    // The caller's traits must include NONE where the convention applies. Correlation variables
    // are not a parameter, so the copy always uses this join's variablesSet.
    assert traitSet.containsIfApplicable(Convention.NONE);
    final OdpsLogicalJoin join =
        new OdpsLogicalJoin(this.getCluster(), traitSet, left, right, conditionExpr, joinType,
            variablesSet, semiJoinDone);
    // join details only carry over when the condition is unchanged
    if (conditionExpr != null && this.getCondition() != null &&
        RexUtil.eq(conditionExpr, this.getCondition())) {
      // Both conditions must be non-null before RexUtil.eq compares them; a null or different
      // condition leaves the new join without the details and info.
      join.setJoinDetails(this.getJoinDetails());
      join.setJoinInfo(this.getJoinInfo());
    }
    return join;
  }

  @Override
  public RelNode accept(RelShuttle shuttle) {
    return shuttle.visit(this);
  }


  @Override
  public boolean isSemiJoinDone() {
    return semiJoinDone;
  }
}

/*
 * Defines the logical map join, a join whose streaming and broadcast inputs are fixed by prime.
 * create places it in Convention.NONE on the left input's cluster. copy carries prime and the
 * correlation set to the new node and reuses the cached join details and join info only when the
 * condition is unchanged.
 */
package com.aliyun.odps.lot.cbo.rel.logical;

import com.aliyun.odps.lot.cbo.rel.core.MapJoin;

import java.util.Set;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;

/**
 * A join whose broadcast side is already chosen: the prime input (0 left, 1 right) is the big one
 * that streams, the other input is broadcast to it.
 */
public final class LogicalMapJoin extends MapJoin {

  public LogicalMapJoin(RelOptCluster cluster, RelTraitSet traitSet, RelNode left, RelNode right,
                        RexNode condition, JoinRelType joinType,
                        Set<CorrelationId> variablesSet, int prime) {
    super(cluster, traitSet, left, right, condition, joinType, variablesSet, prime);
  }

  public static LogicalMapJoin create(RelNode left, RelNode right, RexNode condition,
                                      JoinRelType joinType, Set<CorrelationId> variablesSet,
                                      int prime) {
    RelOptCluster cluster = left.getCluster();
    return new LogicalMapJoin(cluster, cluster.traitSetOf(Convention.NONE), left, right,
        condition, joinType, variablesSet, prime);
  }

  /** The left input is the broadcast one. */
  public boolean isLeftDrive() {
    // For example, prime 0 makes the left input the streaming one, so this returns false.
    return prime == 1;
  }

  @Override
  public LogicalMapJoin copy(RelTraitSet traitSet, RexNode conditionExpr, RelNode left,
                             RelNode right, JoinRelType joinType, boolean semiJoinDone) {
    // variablesSet and prime come from this node rather than from the arguments, and semiJoinDone
    // is not passed on.
    LogicalMapJoin join = new LogicalMapJoin(getCluster(), traitSet, left, right, conditionExpr,
        joinType, variablesSet, prime);
    // The details and join info were worked out for the old condition, so they are copied only
    // when RexUtil.eq finds the two conditions equal; a null or rewritten condition gets neither.
    if (conditionExpr != null && getCondition() != null
        && RexUtil.eq(conditionExpr, getCondition())) {
      join.setJoinDetails(getJoinDetails());
      join.setJoinInfo(getJoinInfo());
    }
    return join;
  }
}

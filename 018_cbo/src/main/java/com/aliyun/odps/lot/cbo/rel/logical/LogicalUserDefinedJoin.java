/*
 * Logical join described by a user-defined join info object, with its output row type given
 * explicitly rather than derived from the inputs; create places it in the NONE convention.
 */
package com.aliyun.odps.lot.cbo.rel.logical;

import com.aliyun.odps.lot.cbo.rel.core.UserDefineJoinInfo;
import com.aliyun.odps.lot.cbo.rel.core.UserDefinedJoin;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;

public class LogicalUserDefinedJoin extends UserDefinedJoin {

  protected LogicalUserDefinedJoin(RelOptCluster cluster, RelTraitSet traitSet, RelNode left,
                                   RelNode right, RexNode condition,
                                   UserDefineJoinInfo userDefineJoinInfo,
                                   RelDataType selfRowType) {
    super(cluster, traitSet, left, right, condition, userDefineJoinInfo, selfRowType);
  }

  public static LogicalUserDefinedJoin create(RelNode left, RelNode right, RexNode condition,
                                              UserDefineJoinInfo userDefineJoinInfo,
                                              RelDataType selfRowType) {
    // The cluster is taken from the left input alone; the right input is expected to share it.
    RelOptCluster cluster = left.getCluster();
    return new LogicalUserDefinedJoin(cluster, cluster.traitSetOf(Convention.NONE), left, right,
        condition, userDefineJoinInfo, selfRowType);
  }

  /**
   * The copy ignores joinType and semiJoinDone and reuses this node's join info and row type, so
   * only the traits, condition and inputs can change; new inputs leave selfRowType as it was.
   */
  @Override
  public Join copy(RelTraitSet traitSet, RexNode conditionExpr, RelNode left, RelNode right,
                   JoinRelType joinType, boolean semiJoinDone) {
    return new LogicalUserDefinedJoin(getCluster(), traitSet, left, right, conditionExpr,
        userDefineJoinInfo, selfRowType);
  }
}

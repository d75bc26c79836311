package com.aliyun.odps.lot.cbo.rel.logical;

import com.aliyun.odps.lot.cbo.rel.OdpsSemiJoinType;
import com.aliyun.odps.lot.cbo.rel.core.OdpsJoinInfo;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.SemiJoin;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableIntList;

/**
 * Logical semi join (LEFT: keep left rows that have a match) or anti join (ANTILEFT: keep left rows
 * that have none). Its rows are the left input's rows.
 */
public class LogicalOdpsSemiJoin extends SemiJoin {
  /**
   * LEFT or ANTILEFT; kept apart from the join type, which Calcite's semi join holds as INNER.
   */
  private final OdpsSemiJoinType semiJoinType;

  protected LogicalOdpsSemiJoin(RelOptCluster cluster, RelTraitSet traitSet, RelNode left,
                                RelNode right, RexNode condition, ImmutableIntList leftKeys,
                                ImmutableIntList rightKeys, OdpsSemiJoinType semiJoinType) {
    super(cluster, traitSet, left, right, condition, leftKeys, rightKeys);
    this.semiJoinType = semiJoinType;
  }

  public static LogicalOdpsSemiJoin create(RelNode left, RelNode right, RexNode condition,
                                           ImmutableIntList leftKeys, ImmutableIntList rightKeys,
                                           OdpsSemiJoinType semiJoinType) {
    final RelOptCluster cluster = left.getCluster();
    return new LogicalOdpsSemiJoin(cluster, cluster.traitSetOf(Convention.NONE), left, right,
        condition, leftKeys, rightKeys, semiJoinType);
  }

  public OdpsSemiJoinType getSemiJoinType() {
    return semiJoinType;
  }

  /**
   * The condition split as the keys were: what is not a key remains (Calcite's semi join takes
   * its keys for the whole condition).
   */
  @Override
  public JoinInfo analyzeCondition() {
    return OdpsJoinInfo.of(left, right, condition);
  }

  @Override
  public SemiJoin copy(RelTraitSet traitSet, RexNode condition, RelNode left, RelNode right,
                       JoinRelType joinType, boolean semiJoinDone) {
    // Calcite's semi join is always INNER; whether it is semi or anti lives in semiJoinType,
    // carried over from this node.
    assert joinType == JoinRelType.INNER;
    // Keys are derived again from the new condition, since it may refer to other fields than this
    // node's keys did.
    final JoinInfo joinInfo = OdpsJoinInfo.of(left, right, condition);
    return new LogicalOdpsSemiJoin(getCluster(), traitSet, left, right, condition,
        joinInfo.leftKeys, joinInfo.rightKeys, semiJoinType);
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    // Without this item a semi join and an anti join over the same inputs and condition would
    // print and digest alike.
    return super.explainTerms(pw).item("semiJoinType", semiJoinType);
  }
}

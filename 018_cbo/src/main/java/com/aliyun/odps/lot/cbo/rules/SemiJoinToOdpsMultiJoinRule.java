/*
 * Rewrites a logical semi join into an equivalent two-input multi join that carries a single join
 * item. The join condition is split into equality pairs, per-side filters and non-equality parts.
 * The left reference of each equality pair becomes a multi-join key, and the right references go
 * into the join item. The item points at input index 1, so the left and right inputs are added in
 * that order to line up with it.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.core.OdpsJoinInfo;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalOdpsSemiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rex.RexNode;

public class SemiJoinToOdpsMultiJoinRule extends OdpsRelOptRule {
  /**
   * Position of the right input in the multi join's input list; the join item refers to it, so the
   * left input has to sit at index 0.
   */
  private final static int MULTI_JOIN_RIGHT = 1;

  public final static SemiJoinToOdpsMultiJoinRule INSTANCE = new SemiJoinToOdpsMultiJoinRule();

  public SemiJoinToOdpsMultiJoinRule() {
    super(operand(LogicalOdpsSemiJoin.class, any()));
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    LogicalOdpsSemiJoin semiJoin = call.rel(0);

    RexNode condition = semiJoin.getCondition();

    RelNode left = semiJoin.getLeft();
    RelNode right = semiJoin.getRight();

    JoinInfo info = OdpsJoinInfo.of(left, right, condition);

    OdpsRelOptUtils.JoinConditionSplitRes joinConditionSplitRes =
        OdpsRelOptUtils.analyzeJoinCondition(left, right, condition, info,
                                             semiJoin.getJoinType(), true, true, true);


    List<OdpsJoinItem.EqualExprs> equalExprs = joinConditionSplitRes.getEqualExprs();
    List<RexNode> leftFilter = joinConditionSplitRes.getLeftFilter();
    List<RexNode> rightFilter = joinConditionSplitRes.getRightFilter();
    List<RexNode> nonEqualExprs = joinConditionSplitRes.getNonEqualExprs();
    List<RexNode> leftJoinKeys = Lists.newArrayList();
    List<RexNode> rigthJoinKeys = Lists.newArrayList();
    // Each equality pair adds one key to each side at the same position, so the n-th left key and
    // the n-th right key come from one equality; with no equality pairs both key lists stay empty.
    for (OdpsJoinItem.EqualExprs e : equalExprs) {
      leftJoinKeys.add(e.getLeftReference());
      rigthJoinKeys.add(e.getRightReference());
    }

    List<OdpsJoinItem> joinItems = Lists.newArrayList();
    List<RelNode> newInputs = Lists.newArrayList();

    // The item keeps the full original condition alongside its split parts, and the semi-join
    // flavour is passed through unchanged.
    OdpsJoinItem joinItem =
        new OdpsJoinItem(MULTI_JOIN_RIGHT, semiJoin.getJoinType(), semiJoin.getCondition(),
                         equalExprs, leftFilter, rightFilter, nonEqualExprs, rigthJoinKeys,
                         semiJoin.getSemiJoinType());
    joinItems.add(joinItem);
    // Order matters here: left at index 0, right at MULTI_JOIN_RIGHT, matching the index stored in
    // the join item.
    newInputs.add(semiJoin.getLeft());
    newInputs.add(semiJoin.getRight());

    // Reusing the semi join's row type makes the replacement expose the same output columns, which
    // transformTo requires of an equivalent node.
    OdpsMultiJoin odpsMultiJoin = new OdpsMultiJoin(semiJoin.getCluster(), semiJoin.getCluster().traitSet(), leftJoinKeys,
                                                    joinItems, newInputs, semiJoin.getRowType());
    call.transformTo(odpsMultiJoin);
  }
}

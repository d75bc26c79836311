/*
 * Planner rule that converts a LogicalMapJoin into a two-input OdpsPhysicalHashJoin, using the
 * join's precomputed condition split instead of size estimates. isLeftDrive decides which side is
 * broadcast through HashJoinRule.createSRAndSW and which side stays the big input in
 * OdpsRel.CONVENTION. The equality pairs supply the left keys for the left-most parent and the
 * right keys for the single join item. The resulting node goes through the same rewrite-or-extract
 * step as HashJoinRule.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.logical.LogicalMapJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.utils.JoinUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;

public class MapJoinToHashJoinRule extends OdpsRelOptRule {

  public static final MapJoinToHashJoinRule INSTANCE = new MapJoinToHashJoinRule(LogicalMapJoin.class);
  private static final int HASH_JOIN_LEFT = 0;
  private static final int HASH_JOIN_RIGHT = 1;

  public MapJoinToHashJoinRule(Class clazz) {
    // Matches any node of the given class with any inputs, with no convention restriction.
    super(operand(clazz, any()));
  }

  public void onMatch(RelOptRuleCall call) {
    LogicalMapJoin mapJoin = (LogicalMapJoin) call.rel(0);

    // Without join info the rule does nothing; the join details are read only after this check.
    if (mapJoin.getJoinInfo() == null) {
      return;
    }
    RelNode left = mapJoin.getLeft();
    RelNode right = mapJoin.getRight();
    JoinRelType joinType = mapJoin.getJoinType();
    OdpsRelOptUtils.JoinConditionSplitRes joinConditionSplitRes =
        mapJoin.getJoinDetails();
    List<OdpsJoinItem.EqualExprs> equalExprs = joinConditionSplitRes.getEqualExprs();
    List<RexNode> leftFilter = joinConditionSplitRes.getLeftFilter();
    List<RexNode> rightFilter = joinConditionSplitRes.getRightFilter();
    List<RexNode> nonEqualExprs = joinConditionSplitRes.getNonEqualExprs();

    List<RexNode> leftJoinKeys = Lists.newArrayList();
    List<RexNode> rigthJoinKeys = Lists.newArrayList();

    // Each equality pair adds one left key and one right key at the same position, so the i-th
    // entries of both lists form a pair.
    for (OdpsJoinItem.EqualExprs e : equalExprs) {
      leftJoinKeys.add(e.getLeftReference());
      rigthJoinKeys.add(e.getRightReference());
    }

    List<OdpsJoinItem> joinItems = Lists.newArrayList();
    List<RelNode> inputs = Lists.newArrayList();
    List<RexNode> leftMostParentHashKeys;
    int theBigOne;
    int leftMostParent;
    int itemParentRelNode;

    // In both branches the left input is position 0 and uses the left keys; only the broadcast
    // side and theBigOne differ. Left-drive broadcasts the left side and keeps the right side big,
    // while the other branch does the reverse.
    if (mapJoin.isLeftDrive()) {
      inputs.add(HashJoinRule.createSRAndSW(left));
      inputs.add(convert(right, right.getTraitSet().replace(OdpsRel.CONVENTION)));
      leftMostParentHashKeys = leftJoinKeys;
      leftMostParent = HASH_JOIN_LEFT;
      itemParentRelNode = HASH_JOIN_RIGHT;
      theBigOne = HASH_JOIN_RIGHT;
    } else {
      inputs.add(convert(left, left.getTraitSet().replace(OdpsRel.CONVENTION)));
      inputs.add(HashJoinRule.createSRAndSW(right));

      leftMostParentHashKeys = leftJoinKeys;
      leftMostParent = HASH_JOIN_LEFT;
      itemParentRelNode = HASH_JOIN_RIGHT;
      theBigOne = HASH_JOIN_LEFT;
    }

    // The single item refers to input 1 and carries the right-side keys, in the same order as the
    // left keys given as the left-most parent's hash keys.
    OdpsJoinItem joinItem = new OdpsJoinItem(
        itemParentRelNode,
        joinType,
        mapJoin.getCondition(),
        ImmutableList.copyOf(equalExprs),
        ImmutableList.copyOf(leftFilter),
        ImmutableList.copyOf(rightFilter),
        ImmutableList.copyOf(nonEqualExprs),
        ImmutableList.copyOf(rigthJoinKeys),
        null);

    joinItems.add(joinItem);

    OdpsPhysicalHashJoin node =
        OdpsPhysicalHashJoin
            .create(leftMostParent, leftMostParentHashKeys, joinItems, theBigOne, inputs,
                mapJoin.getRowType());

    // Same final step as HashJoinRule: either JoinRewriter rebuilds the node, or the non-equal
    // conditions are extracted.
    if (JoinRewriter.needRewrite(node)) {
      call.transformTo(JoinRewriter.rewriteAndBuild(node, this));
    } else {
      call.transformTo(JoinUtil.extractJoinNonEqualFilter(node));
    }
  }

}

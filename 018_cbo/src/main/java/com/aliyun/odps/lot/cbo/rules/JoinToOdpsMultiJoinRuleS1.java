/*
 * Rewrites a binary logical join as a multi join with two inputs and a single join item. onMatch
 * reads the condition the join has already split into equality pairs, side filters and non-equal
 * parts. It puts the left sides of the equality pairs into the multi join as left-most parent keys
 * and the right sides into the item. The result is registered as equivalent to the matched join
 * and keeps that join's row type.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;

/**
 * Rule to convert a
 * {@link OdpsLogicalJoin} into
 * an {@link OdpsMultiJoin} stage 1.
 *
 * <p>To be more specific, this rule converts a binary join into a trivial odps multi join,
 * i.e. a single join item composed join.
 */
public class JoinToOdpsMultiJoinRuleS1 extends OdpsRelOptRule {
  /**
   * Position of the right input in the new two-input list, recorded as the join item's parent.
   */
  private static final int MULTI_JOIN_RIGHT = 1;

  public static final JoinToOdpsMultiJoinRuleS1 INSTANCE =
      new JoinToOdpsMultiJoinRuleS1();

  //~ Constructors -----------------------------------------------------------

  /** Creates a JoinToOdpsMultiJoinRuleS1. */
  public JoinToOdpsMultiJoinRuleS1() {
    // Matches only joins still in the NONE convention whose join info is present, with any
    // children.
    super(operand(
        OdpsLogicalJoin.class,
        Convention.NONE,
        join -> join.getJoinInfo() != null,
        any())
    );
  }

  //~ Methods ----------------------------------------------------------------

  public void onMatch(RelOptRuleCall call) {
    OdpsLogicalJoin origJoin = call.rel(0);
    OdpsRelOptUtils.JoinConditionSplitRes joinConditionSplitRes = origJoin.getJoinDetails();
    List<OdpsJoinItem.EqualExprs> equalExprs = joinConditionSplitRes.getEqualExprs();
    List<RexNode> leftFilter = joinConditionSplitRes.getLeftFilter();
    List<RexNode> rightFilter = joinConditionSplitRes.getRightFilter();
    List<RexNode> nonEqualExprs = joinConditionSplitRes.getNonEqualExprs();
    List<RexNode> leftJoinKeys = Lists.newArrayList();
    List<RexNode> rigthJoinKeys = Lists.newArrayList();
    for (OdpsJoinItem.EqualExprs e : equalExprs) {
      leftJoinKeys.add(e.getLeftReference());
      rigthJoinKeys.add(e.getRightReference());
    }
    List<OdpsJoinItem> joinItems = Lists.newArrayList();
    List<RelNode> newInputs = Lists.newArrayList();

    // The full original condition is kept next to its split parts. The semi join type is null, so
    // JoinRewriter counts the right input's fields in the row type.
    OdpsJoinItem joinItem =
        new OdpsJoinItem(MULTI_JOIN_RIGHT, origJoin.getJoinType(),
                         origJoin.getCondition(), equalExprs, leftFilter, rightFilter,
                         nonEqualExprs, rigthJoinKeys, null);

    joinItems.add(joinItem);
    newInputs.add(origJoin.getLeft());
    newInputs.add(origJoin.getRight());

    OdpsMultiJoin odpsMultiJoin =
        new OdpsMultiJoin(origJoin.getCluster(), origJoin.getCluster().traitSet(), leftJoinKeys,
                          joinItems, newInputs, origJoin.getRowType());

    call.transformTo(odpsMultiJoin);
  }
}

// End JoinToOdpsMultiJoinRuleS1.java

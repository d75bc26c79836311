/*
 * Pushes an equi semi join below the inner join on its left input, onto the one side of that join
 * that holds every semi-join left key. The rule renumbers the keys into that side's fields and
 * rebuilds the semi join on that side. It then copies the inner join over the new side with its
 * old condition, so the result is filtered earlier but has the same fields.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.logical.LogicalOdpsSemiJoin;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalJoin;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableIntList;

/**
 * Moves a semi join below an inner join when all of its left keys come from one input of that
 * join, so the semi join filters that input before the join.
 */
public class OdpsSemiJoinJoinTransposeRule extends OdpsRelOptRule {

  public static final OdpsSemiJoinJoinTransposeRule INSTANCE =
      new OdpsSemiJoinJoinTransposeRule();

  private OdpsSemiJoinJoinTransposeRule() {
    super(operand(LogicalOdpsSemiJoin.class, Convention.NONE,
        j -> j.analyzeCondition().isEqui(),
        some(operand(OdpsLogicalJoin.class, Convention.NONE,
            j -> j.getJoinType() == JoinRelType.INNER, any()))),
        "OdpsSemiJoinJoinTransposeRule");
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    LogicalOdpsSemiJoin semiJoin = call.rel(0);
    Join join = call.rel(1);
    int nLeft = join.getLeft().getRowType().getFieldCount();
    boolean allLeft = true;
    boolean allRight = true;
    // Example: the join's left has 3 fields. Keys [3,4] make allRight true, keys [0,2] make
    // allLeft true, and keys [1,4] clear both. With no keys both flags stay true, and the left
    // side is taken.
    for (int key : semiJoin.getLeftKeys()) {
      allLeft &= key < nLeft;
      allRight &= key >= nLeft;
    }
    // Keys spread over both sides cannot be checked below the join, so the plan is left alone.
    if (!allLeft && !allRight) {
      return;
    }
    RelNode side = allLeft ? join.getLeft() : join.getRight();
    // Right-side keys are shifted down by the left field count; for keys [3,4] over a 3-field left
    // they become [0,1].
    int offset = allLeft ? 0 : nLeft;
    List<Integer> keys = new ArrayList<>();
    for (int key : semiJoin.getLeftKeys()) {
      keys.add(key - offset);
    }
    // The condition is built afresh against the chosen side's own field numbering, not taken over
    // from the old semi join.
    RexNode condition = RelOptUtil.createEquiJoinCondition(side, keys, semiJoin.getRight(),
        semiJoin.getRightKeys(), semiJoin.getCluster().getRexBuilder());
    RelNode newSide = LogicalOdpsSemiJoin.create(side, semiJoin.getRight(), condition,
        ImmutableIntList.copyOf(keys), semiJoin.getRightKeys(), semiJoin.getSemiJoinType());
    // A semi join outputs only its left input's fields. The rebuilt side therefore keeps its row
    // type, and the inner join's condition and field positions still hold.
    RelNode newJoin = join.copy(join.getTraitSet(), join.getCondition(),
        allLeft ? newSide : join.getLeft(), allLeft ? join.getRight() : newSide,
        join.getJoinType(), join.isSemiJoinDone());
    call.transformTo(newJoin);
  }
}

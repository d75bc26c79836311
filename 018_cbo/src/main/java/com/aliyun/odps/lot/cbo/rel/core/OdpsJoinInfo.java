/*
 * Builds a Calcite JoinInfo from a join condition with ODPS's own condition splitter and keeps the
 * unsplit rest, so the key lists and the remaining condition come from one split. of collects
 * paired key indexes in order, and isEqui and getRemaining answer from the stored rest rather than
 * recomputing it.
 */
package com.aliyun.odps.lot.cbo.rel.core;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableIntList;

/**
 * Join keys as ODPS splits a join condition: only "left column = right column" terms are keys;
 * everything else is the remaining condition.
 */
public class OdpsJoinInfo extends JoinInfo {

  private final RexNode remaining;

  protected OdpsJoinInfo(ImmutableIntList leftKeys, ImmutableIntList rightKeys,
                         RexNode remaining) {
    super(leftKeys, rightKeys);
    this.remaining = remaining;
  }

  public static JoinInfo of(RelNode left, RelNode right, RexNode condition) {
    List<Integer> leftKeys = new ArrayList<>();
    List<Integer> rightKeys = new ArrayList<>();
    // The two lists are filled in step: position i of leftKeys pairs with position i of rightKeys.
    RexNode remaining = OdpsRelOptUtils.splitJoinCondition(left, right, condition, leftKeys,
        rightKeys, null);
    return new OdpsJoinInfo(ImmutableIntList.copyOf(leftKeys), ImmutableIntList.copyOf(rightKeys),
        remaining);
  }

  @Override
  public boolean isEqui() {
    // True only when the split left nothing but key equalities; a.x = b.y alone is equi, a.x = b.y
    // AND a.z > 1 is not.
    return remaining.isAlwaysTrue();
  }

  @Override
  public RexNode getRemaining(RexBuilder rexBuilder) {
    // The builder argument is not used, since the rest was built once in of.
    return remaining;
  }
}

package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsSemiJoinType;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalOdpsSemiJoin;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ImmutableIntList;

/**
 * Turns a LEFT SEMI JOIN on equal keys into an inner join that keeps the left fields.
 * WITH_UNIQUE matches only when the right keys are unique, so the join cannot repeat a left row;
 * WITHOUT_UNIQUE first makes them unique with a group-by on the right keys.
 */
public class SemiJoinToInnerJoinRule extends OdpsRelOptRule {

  public static final SemiJoinToInnerJoinRule WITH_UNIQUE =
      new SemiJoinToInnerJoinRule(true, "SemiJoinToInnerJoinRule(unique)");

  public static final SemiJoinToInnerJoinRule WITHOUT_UNIQUE =
      new SemiJoinToInnerJoinRule(false, "SemiJoinToInnerJoinRule(distinct)");

  private final boolean unique;

  private SemiJoinToInnerJoinRule(boolean unique, String description) {
    // LEFT semi joins on equal keys only.
    super(operand(LogicalOdpsSemiJoin.class, Convention.NONE,
        j -> j.getSemiJoinType() == OdpsSemiJoinType.LEFT && j.analyzeCondition().isEqui(),
        any()), OdpsAggregateJoinTransposeRule.BUILDER, description);
    this.unique = unique;
  }

  @Override
  public boolean matches(RelOptRuleCall call) {
    LogicalOdpsSemiJoin semiJoin = call.rel(0);
    // Unknown uniqueness (a null answer) counts as not unique, so the WITHOUT_UNIQUE instance
    // takes it.
    Boolean keysUnique = call.getMetadataQuery()
        .areColumnsUnique(semiJoin.getRight(), ImmutableBitSet.of(semiJoin.getRightKeys()));
    // Exactly one of the two instances matches any given semi join.
    return unique == Boolean.TRUE.equals(keysUnique);
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    LogicalOdpsSemiJoin semiJoin = call.rel(0);
    RelNode left = semiJoin.getLeft();
    RelBuilder builder = call.builder();
    RelNode right = semiJoin.getRight();
    List<Integer> rightKeys = semiJoin.getRightKeys();
    // Distinct right keys let each left row match at most once.
    if (!unique) {
      // The group-by outputs the keys in ascending order; each key is looked up there.
      ImmutableBitSet groupSet = ImmutableBitSet.of(rightKeys);
      builder.push(right);
      right = builder.aggregate(builder.groupKey(builder.fields(groupSet.asList()))).build();
      List<Integer> newKeys = new ArrayList<>();
      for (int key : rightKeys) {
        // Right keys [5, 2] give group set {2, 5}, so the keys become [1, 0].
        newKeys.add(groupSet.indexOf(key));
      }
      rightKeys = newKeys;
    }
    RexNode condition = RelOptUtil.createEquiJoinCondition(left, semiJoin.getLeftKeys(), right,
        rightKeys, semiJoin.getCluster().getRexBuilder());
    // The inner join outputs the left fields and then the right ones; the project keeps the left
    // fields under their names, the semi join's row type.
    RelNode join = builder.push(left).push(right).join(JoinRelType.INNER, condition).build();
    RelNode project = builder.push(join)
        .project(builder.fields(ImmutableIntList.range(0, left.getRowType().getFieldCount())),
            left.getRowType().getFieldNames(), true)
        .build();
    call.transformTo(project);
  }
}

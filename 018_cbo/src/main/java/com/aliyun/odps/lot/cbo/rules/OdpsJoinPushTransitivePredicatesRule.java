/*
 * Reads the join's pulled-up predicates from the metadata query and wraps each input that gained
 * inferred predicates in a filter. The join is then copied over the new inputs with its condition
 * and type unchanged, and the planner is told that each new node is a copy of the one it replaces.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalMapJoin;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalOdpsSemiJoin;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalJoin;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptPredicateList;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.tools.RelBuilder;

/**
 * Adds the predicates inferred from a join's condition and from its inputs' predicates as filters
 * on the inputs: a.x = b.y and a.x > 10 gives b.y > 10 on the right input. One instance each for
 * the logical join, the map join and the semi join.
 */
public class OdpsJoinPushTransitivePredicatesRule extends OdpsRelOptRule {

  public static final OdpsJoinPushTransitivePredicatesRule JOIN_INSTANCE =
      new OdpsJoinPushTransitivePredicatesRule(OdpsLogicalJoin.class,
          "OdpsJoinPushTransitivePredicatesRule(Join)");

  public static final OdpsJoinPushTransitivePredicatesRule MAPJOIN_INSTANCE =
      new OdpsJoinPushTransitivePredicatesRule(LogicalMapJoin.class,
          "OdpsJoinPushTransitivePredicatesRule(MapJoin)");

  public static final OdpsJoinPushTransitivePredicatesRule SEMIJOIN_INSTANCE =
      new OdpsJoinPushTransitivePredicatesRule(LogicalOdpsSemiJoin.class,
          "OdpsJoinPushTransitivePredicatesRule(SemiJoin)");

  private OdpsJoinPushTransitivePredicatesRule(Class<? extends Join> clazz, String description) {
    // call.builder() builds with this factory, so the added filters are ODPS logical nodes.
    super(operand(clazz, Convention.NONE, any()), OdpsRelFactories.LOGICAL_BUILDER, description);
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Join join = call.rel(0);
    RelOptPredicateList preds = call.getMetadataQuery().getPulledUpPredicates(join);
    // Once the filters are in place, the inputs' own predicates contain these, so a later match
    // infers nothing new and stops here.
    if (preds.leftInferredPredicates.isEmpty() && preds.rightInferredPredicates.isEmpty()) {
      return;
    }
    RelBuilder relBuilder = call.builder();
    RelNode left = join.getLeft();
    // Only an input that gains predicates is wrapped; the other input is kept as it is.
    if (!preds.leftInferredPredicates.isEmpty()) {
      RelNode curr = left;
      left = relBuilder.push(left).filter(preds.leftInferredPredicates).build();
      call.getPlanner().onCopy(curr, left);
    }
    RelNode right = join.getRight();
    if (!preds.rightInferredPredicates.isEmpty()) {
      RelNode curr = right;
      right = relBuilder.push(right).filter(preds.rightInferredPredicates).build();
      call.getPlanner().onCopy(curr, right);
    }
    // Only the inputs change. Filters keep their input's row type, so the condition's field
    // references stay valid.
    RelNode newRel = join.copy(join.getTraitSet(), join.getCondition(), left, right,
        join.getJoinType(), join.isSemiJoinDone());
    call.getPlanner().onCopy(join, newRel);
    call.transformTo(newRel);
  }
}

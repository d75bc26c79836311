/*
 * Reorders the AND-ed conjuncts of a non-inner logical join's condition so that conjuncts with a
 * higher ratio of rejected rows to CPU cost come first. matches() rejects inner joins,
 * single-conjunct conditions, and any condition containing a listed SqlKind. onMatch() ranks the
 * conjuncts, rejoins them into one flattened condition, and copies the join with everything else
 * unchanged.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalJoin;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.utils.ContainSqlKindUtil;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.Pair;

public class OdpsOuterJoinPredicateOrderingRule extends OdpsRelOptRule {

  public static final OdpsOuterJoinPredicateOrderingRule INSTANCE = new OdpsOuterJoinPredicateOrderingRule();

  public OdpsOuterJoinPredicateOrderingRule() {
    // Every NONE-convention OdpsLogicalJoin reaches matches(), which does all the filtering.
    super(
        operand(
            OdpsLogicalJoin.class, Convention.NONE,
            input -> true,
            any()), null);
  }

  @Override
  public boolean matches(RelOptRuleCall call) {
    OdpsLogicalJoin join = call.rel(0);
    List<RexNode> conditions = RelOptUtil.conjunctions(join.getCondition());

    // A conjunct containing any of these kinds anywhere in its tree blocks the reorder for the
    // whole condition.
    List<SqlKind> cornerKinds = new ArrayList<>();
    cornerKinds.add(SqlKind.IS_NOT_NULL);
    cornerKinds.add(SqlKind.IS_NULL);
    cornerKinds.add(SqlKind.DIVIDE);
    cornerKinds.add(SqlKind.OTHER);
    cornerKinds.add(SqlKind.OTHER_FUNCTION);
    cornerKinds.add(SqlKind.EXISTS);
    ContainSqlKindUtil containUtil = new ContainSqlKindUtil(cornerKinds);
    boolean isContainCornerCase = false;
    for (RexNode condition : conditions) {
      // One visitor is reused for every conjunct, so it is cleared after each conjunct so that one
      // result does not carry into the next.
      condition.accept(containUtil);
      isContainCornerCase |= containUtil.isContain();
      containUtil.clear();
    }

    return join.getJoinType() != JoinRelType.INNER &&
           conditions.size() > 1 &&
           !isContainCornerCase; // 排除特殊 join condition, 如 "xxx is not null"， "xxx / yyy > zzz"
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    OdpsLogicalJoin join = call.rel(0);
    List<RexNode> predicates = RelOptUtil.conjunctions(join.getCondition());
    List<RexNode> reorderedConditions = predicateOrdering(predicates, join);
    RexBuilder rexBuilder = join.getCluster().getRexBuilder();
    RexNode condition = OdpsRexUtil.composeConjunction(rexBuilder, reorderedConditions, false);
    // The copy keeps the traits, inputs, join type and semi-join flag; only the condition changes.
    OdpsLogicalJoin newJoin = join.copy(join.getTraitSet(), OdpsRelOptUtils.deepFlatten(condition), join.getLeft(), join.getRight(), join.getJoinType(), join.isSemiJoinDone());
    call.transformTo(newJoin);
  }

  /**
   * Ranks each conjunct by (1 - selectivity) / CPU cost and sorts in descending order. For
   * example, selectivity 0.5 with cost 1 gives 0.5 and goes ahead of selectivity 0.2 with cost 2,
   * which gives 0.4.
   */
  private List<RexNode> predicateOrdering(List<RexNode> predList, RelNode join) {

    // With fewer than two conjuncts, the input list itself is returned without any metadata calls.
    if (predList.size() < 2) {
      return predList;
    }

    OdpsRelMetadataQuery mq = OdpsRelMetadataQuery.instance();
    List<Pair<RexNode, Double>> nodeRankPairList = new ArrayList<>();
    for(RexNode predicate: predList) {
      double selectivity = mq.getSelectivity(join, predicate);
      double cost = OdpsRelOptUtils.aggregateCpuCycles(predicate);
      nodeRankPairList.add(Pair.of(predicate, (1 - selectivity) / cost));
    }

    // Collections.sort is stable, so conjuncts with equal rank keep their original relative order.
    Collections.sort(nodeRankPairList, (a, b) -> Double.compare(b.right, a.right));
    List<RexNode> reorderedConditions = new ArrayList<>();
    for (Pair<RexNode, Double> eachPair : nodeRankPairList) {
      reorderedConditions.add(eachPair.left);
    }
    return reorderedConditions;
  }
}

/*
 * Screens a Filter in matches, then in onMatch reorders its AND-ed conjuncts without changing
 * which rows pass. Each conjunct is scored from its selectivity, asked of the metadata query
 * against the filter's input, and from OdpsRelOptUtils.aggregateCpuCycles as its cost. The
 * conjuncts are sorted by score and recombined into one flattened conjunction on a copy of the
 * filter.
 */
package com.aliyun.odps.lot.cbo.rules;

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
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.Pair;

/**
 * Reorder multiple predicates on top of one filter node
 * by the ranking (1 - selectivity) / cost, from higher to lower
 */
public class OdpsFilterPredicateOrderingRule extends OdpsRelOptRule {

  public static final OdpsFilterPredicateOrderingRule INSTANCE =
      new OdpsFilterPredicateOrderingRule();

  public OdpsFilterPredicateOrderingRule() {
    super(
        operand(
            Filter.class,
            Convention.NONE,
            (Filter input) -> true,
            any()),
        null);
  }

  @Override
  public boolean matches(RelOptRuleCall call) {
    Filter filter = call.rel(0);
    // Reordering needs at least two conjuncts. A filter is also skipped when any conjunct contains
    // a null test, a division, an OTHER or OTHER_FUNCTION call, or an EXISTS subquery.
    List<RexNode> conditions = RelOptUtil.conjunctions(filter.getCondition());

    /* Skip predicates containing the following special cases. */
    List<SqlKind> cornerKinds = new ArrayList<>();
    cornerKinds.add(SqlKind.IS_NOT_NULL);
    cornerKinds.add(SqlKind.IS_NULL);
    cornerKinds.add(SqlKind.DIVIDE);
    cornerKinds.add(SqlKind.OTHER);
    cornerKinds.add(SqlKind.OTHER_FUNCTION);
    /* for subquery */
    cornerKinds.add(SqlKind.EXISTS);

    // One visitor is reused across conjuncts, so it is cleared after each one to stop one
    // conjunct's result from carrying over to the next.
    ContainSqlKindUtil containUtil = new ContainSqlKindUtil(cornerKinds);
    boolean isContainCornerCase = false;
    for (RexNode condition : conditions) {
      condition.accept(containUtil);
      isContainCornerCase |= containUtil.isContain();
      containUtil.clear();
    }

    return conditions.size() > 1 && !isContainCornerCase;
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Filter filter = call.rel(0);
    List<RexNode> conditions = RelOptUtil.conjunctions(filter.getCondition());

    final OdpsRelMetadataQuery mq = OdpsRelMetadataQuery.instance();
    final List<Pair<RexNode, Double>> nodeRankPairList = new ArrayList<>();

    for (RexNode predicate : conditions) {
      double selectivity = mq.getSelectivity(filter.getInput(), predicate);
      double cost = OdpsRelOptUtils.aggregateCpuCycles(predicate);
      // For example, selectivity 0.9 with cost 1 ranks 0.1, while selectivity 0.2 with cost 4
      // ranks 0.2 and goes first. A zero cost gives an infinite rank, or NaN when the selectivity
      // is 1.
      nodeRankPairList.add(Pair.of(predicate, (1 - selectivity) / cost));
    }

    // Sorts by rank in descending order. Double.compare places NaN above every number, and the
    // stable sort keeps equal ranks in their original order.
    Collections.sort(nodeRankPairList, (a, b) -> Double.compare(b.right, a.right));
    final List<RexNode> reorderedConditions = new ArrayList<>();
    for (Pair<RexNode, Double> eachPair : nodeRankPairList) {
      reorderedConditions.add(eachPair.left);
    }

    RexBuilder rexBuilder = filter.getCluster().getRexBuilder();
    RexNode combinedCondition =
        OdpsRexUtil.composeConjunction(rexBuilder, reorderedConditions, false);

    // The copy keeps the same input and traits; only the order of the flattened AND changes.
    RelNode newFilter = filter.copy(filter.getTraitSet(), filter.getInput(),
        OdpsRelOptUtils.deepFlatten(combinedCondition));

    call.transformTo(newFilter);
  }
}

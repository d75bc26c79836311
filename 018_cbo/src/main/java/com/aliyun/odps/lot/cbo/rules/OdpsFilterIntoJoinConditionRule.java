/*
 * Merges the condition of a Filter sitting directly on an unresolved OdpsJoin (one whose JoinInfo
 * is still null) into the join's own condition, so the Filter disappears. The rewrite goes ahead
 * only for inner joins, or for outer joins that OdpsRelOptUtils.simplifyJoin reports as INNER
 * given the filter's conjuncts. The merged join then replaces the filter, and the filter's planner
 * importance is zeroed.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.tools.RelBuilder;

public class OdpsFilterIntoJoinConditionRule extends OdpsRelOptRule {

  public static final OdpsFilterIntoJoinConditionRule INSTANCE =
      new OdpsFilterIntoJoinConditionRule();

  public OdpsFilterIntoJoinConditionRule() {
    super(
        operand(
            Filter.class,
            Convention.NONE,
            new Predicate<Filter>() {
              @Override
              public boolean apply(Filter input) {
                return true;
              }
            },
            operand(
                OdpsJoin.class,
                Convention.NONE,
                new Predicate<OdpsJoin>() {
                  @Override
                  public boolean apply(OdpsJoin input) {
                    // Joins that already carry JoinInfo, which OdpsFilterJoinRuleV2.resolve sets,
                    // are not matched.
                    if (input.getJoinInfo() != null) {
                      return false;
                    }
                    return true;
                  }
                },
                any())));
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Filter filter = call.rel(0);
    OdpsJoin join = call.rel(1);
    // An always-true filter adds nothing to the join condition, so the rule leaves it alone.
    if (filter == null || filter.getCondition().isAlwaysTrue()) {
      return;
    }

    if (join.getJoinInfo() != null) {
      return;
    }

    JoinRelType joinType = join.getJoinType();
    // Moving a WHERE predicate into an outer join's ON clause would change which rows get
    // null-padded, so the rule gives up unless the join can be treated as INNER.
    if (joinType != JoinRelType.INNER) {
      final List<RexNode> aboveFilters = RelOptUtil.conjunctions(filter.getCondition());
      joinType = OdpsRelOptUtils.simplifyJoin(join, ImmutableList.copyOf(aboveFilters), joinType);
      if (joinType != JoinRelType.INNER) {
        return;
      }
    }

    final RexBuilder rexBuilder = join.getCluster().getRexBuilder();
    List<RexNode> joinFilters = new ArrayList<>();
    joinFilters.add(join.getCondition());
    joinFilters.add(filter.getCondition());
    // fixUp retypes input references in both conditions to the join's output field types, so the
    // nullability of the referenced fields agrees.
    ImmutableList<RelDataType> fieldTypes =
        ImmutableList.<RelDataType>builder()
            .addAll(RelOptUtil.getFieldTypeList(join.getRowType()))
            .build();

    RexNode joinFilter =
        RexUtil.composeConjunction(
            rexBuilder, RexUtil.fixUp(rexBuilder, joinFilters, fieldTypes), false);

    RelNode newJoin =
        join.copy(
            filter.getTraitSet(),
            joinFilter,
            join.getLeft(),
            join.getRight(),
            joinType,
            join.isSemiJoinDone());

    final RelBuilder relBuilder = call.builder();
    relBuilder.push(newJoin);
    // Turning an outer join into an inner one can make output columns non-nullable. Converting
    // back to the old row type keeps the replacement's type equal to the filter's.
    if (joinType != join.getJoinType()) {
      relBuilder.convert(join.getRowType(), false);
    }

    call.transformTo(relBuilder.build());
    call.getPlanner().setImportance(filter, 0.0);
  }
}

/*
 * The filter condition is split by extractInterestedPred into a part that passes the builtin and
 * deterministic check and the rest. The first part becomes a new filter under a copy of the
 * exchange, and the rest, if any, goes in a filter on top. The two instances differ only in the
 * exchange class they match.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.google.common.collect.ImmutableList;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.SortExchange;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.Pair;

/**
 * Pushes the builtin, deterministic conditions of a filter below an exchange (or a sort
 * exchange); the other conditions stay in a filter above it.
 */
public class FilterExchangeTransposeRule extends OdpsRelOptRule {

  public static final FilterExchangeTransposeRule FILTER_EXCHANGE_TRANSPOSE_RULE =
      new FilterExchangeTransposeRule(Exchange.class, "FilterExchangeTransposeRule");

  public static final FilterExchangeTransposeRule FILTER_SORT_EXCHANGE_TRANSPOSE_RULE =
      new FilterExchangeTransposeRule(SortExchange.class, "FilterSortExchangeTransposeRule");

  private FilterExchangeTransposeRule(Class<? extends Exchange> clazz, String description) {
    // The Exchange instance rejects sort exchanges, so each filter and exchange pair is matched by
    // exactly one of the two instances.
    super(operand(Filter.class, Convention.NONE, f -> true,
        operand(clazz, Convention.NONE,
            e -> clazz == SortExchange.class || !(e instanceof SortExchange), any())),
        description);
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Filter filter = call.rel(0);
    Exchange exchange = call.rel(1);
    Pair<RexNode, RexNode> split = OdpsRelOptUtils.extractInterestedPred(filter.getCluster(),
        filter.getCondition(), OdpsRelOptUtils.BUILTIN_AND_DETERMINISTIC_FUNCTION_CHECKER);
    // Nothing can be pushed, so the rule leaves the plan as it is.
    if (split.getKey() == null) {
      return;
    }
    RelBuilder builder = call.builder();
    RelNode bottom = builder.push(exchange.getInput()).filter(split.getKey()).build();
    // A filter keeps its input's row type, so the copied exchange keeps its traits and its
    // distribution keys still point at the right columns.
    RelNode rel = exchange.copy(exchange.getTraitSet(), ImmutableList.of(bottom));
    // A null rest means every condition went below, so no filter is left on top.
    if (split.getValue() != null) {
      rel = builder.push(rel).filter(split.getValue()).build();
    }
    call.transformTo(rel);
  }
}

package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalAggregate;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalJoin;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;

import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.rules.AggregateJoinTransposeRule;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;

/**
 * Pushes a group-by without aggregate calls (a DISTINCT) below an inner join of ODPS logical
 * nodes. Aggregates with calls stay above the join: their calls are ODPS functions, which the
 * split of Calcite's rule does not know.
 */
public class OdpsAggregateJoinTransposeRule extends AggregateJoinTransposeRule {

  /** The ODPS logical builder that also builds ODPS logical aggregates. */
  static final RelBuilderFactory BUILDER = RelBuilder.proto(Contexts.of(
      OdpsRelFactories.ODPS_LOGICAL_PROJECT_FACTORY, OdpsRelFactories.ODPS_LOGICAL_FILTER_FACTORY,
      OdpsRelFactories.ODPS_LOGICAL_JOIN_FACTORY, OdpsRelFactories.ODPS_LOGICAL_TABLESCAN_FACTORY,
      RelFactories.DEFAULT_SORT_FACTORY,
      (RelFactories.AggregateFactory) (input, indicator, groupSet, groupSets, aggCalls) ->
          OdpsLogicalAggregate.create(input, indicator, groupSet, groupSets, aggCalls)));

  public static final OdpsAggregateJoinTransposeRule INSTANCE =
      new OdpsAggregateJoinTransposeRule();

  private OdpsAggregateJoinTransposeRule() {
    // False turns off allowFunctions in Calcite's rule, so aggregates with calls are not pushed
    // through the join.
    super(OdpsLogicalAggregate.class, OdpsLogicalJoin.class, BUILDER, false);
  }

  @Override
  public boolean matches(RelOptRuleCall call) {
    OdpsLogicalAggregate aggregate = call.rel(0);
    // Only group-bys with no calls and no grouping sets; grouping sets are what
    // DecomposeGroupingSetsRule splits.
    return aggregate.getAggCallList().isEmpty() && !aggregate.hasGroupingSets();
  }
}

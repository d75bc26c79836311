package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalAggregate;

import org.apache.calcite.rel.rules.AggregateReduceFunctionsRule;

/**
 * Rewrites AVG, STDDEV and VAR calls of an ODPS logical aggregate into SUM and COUNT calls.
 */
public class OdpsAggregateReduceFunctionsRule extends AggregateReduceFunctionsRule {

  public static final OdpsAggregateReduceFunctionsRule INSTANCE =
      new OdpsAggregateReduceFunctionsRule();

  private OdpsAggregateReduceFunctionsRule() {
    // Matches ODPS logical aggregates over any input, and builds the rewritten nodes with the
    // builder that OdpsAggregateJoinTransposeRule holds.
    super(operand(OdpsLogicalAggregate.class, any()), OdpsAggregateJoinTransposeRule.BUILDER);
  }
}

package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalAggregate;

import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.rules.AggregateFilterTransposeRule;

/**
 * Moves an ODPS logical aggregate below a filter whose condition only reads group keys.
 */
public class OdpsAggregateFilterTransposeRule extends AggregateFilterTransposeRule {

  public static final OdpsAggregateFilterTransposeRule INSTANCE =
      new OdpsAggregateFilterTransposeRule();

  private OdpsAggregateFilterTransposeRule() {
    // Matches any Filter under an OdpsLogicalAggregate; BUILDER makes the moved aggregate an
    // OdpsLogicalAggregate again.
    super(operand(OdpsLogicalAggregate.class, operand(Filter.class, any())),
        OdpsAggregateJoinTransposeRule.BUILDER);
  }
}

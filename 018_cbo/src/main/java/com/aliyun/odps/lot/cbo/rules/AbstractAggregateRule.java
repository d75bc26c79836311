package com.aliyun.odps.lot.cbo.rules;

import org.apache.calcite.plan.RelOptRuleOperand;

/**
 * Base of the rules that turn a logical aggregate into physical aggregates. isHash selects hash
 * aggregates for the final stage instead of sorted ones.
 */
public abstract class AbstractAggregateRule extends OdpsRelOptRule {

  protected final boolean isHash;

  protected AbstractAggregateRule(RelOptRuleOperand operand, String description, boolean isHash) {
    super(operand, description);
    // Set once per rule instance; subclasses read it to choose hash or sorted final aggregates.
    this.isHash = isHash;
  }
}

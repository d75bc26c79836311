/*
 * Declares a Calcite RelOptRule subclass that is built from a caller-supplied operand pattern and
 * description, and whose onMatch leaves the plan unchanged.
 */
package com.aliyun.odps.lot.cbo.rules.cp;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptRuleOperand;

public class OdpsAdhocSinkFieldsPruneRule extends RelOptRule {

    protected OdpsAdhocSinkFieldsPruneRule(RelOptRuleOperand operand, String description) {
        super(operand, description);
    }

    @Override
    public void onMatch(RelOptRuleCall call) {

    }
}

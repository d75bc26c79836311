/*
 * Moves a Filter on a semi join's left input above the semi join, turning semiJoin(filter(x),
 * right) into filter(semiJoin(x, right)). The condition, left and right keys and semi join type
 * are kept. It fires only when the left input is a Filter in Convention.NONE.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.logical.LogicalOdpsSemiJoin;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;

public class OdpsSemiJoinFilterTransposeRule extends OdpsRelOptRule {

	public static final OdpsSemiJoinFilterTransposeRule INSTANCE = new OdpsSemiJoinFilterTransposeRule();

	private OdpsSemiJoinFilterTransposeRule() {
		super(operand(LogicalOdpsSemiJoin.class,
				some(operand(Filter.class, Convention.NONE, any()))), OdpsSemiJoinFilterTransposeRule.class
						.getSimpleName());
	}

	@Override
	public void onMatch(RelOptRuleCall call) {
		LogicalOdpsSemiJoin semiJoin = call.rel(0);
		Filter filter = call.rel(1);
		
		RelNode newSemiJoin = LogicalOdpsSemiJoin.create(filter.getInput(),
				semiJoin.getRight(), semiJoin.getCondition(), semiJoin.getLeftKeys(),
				semiJoin.getRightKeys(), semiJoin.getSemiJoinType());
		
		RelNode newFilter = call.builder().push(newSemiJoin).filter(filter.getCondition()).build();

		call.transformTo(newFilter);
	}

}

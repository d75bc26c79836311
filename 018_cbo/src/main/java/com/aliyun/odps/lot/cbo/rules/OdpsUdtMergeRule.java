/*
 * Merges nested UDT calls into a single call. A UDT call here is an OdpsRexCall whose operator is
 * an OdpsSqlFunction with UDF_VERSION "UDT_V0". matches scans a relational node's expressions and
 * fires only if some UDT call has a UDT call as a direct operand. onMatch rewrites the node
 * bottom-up with UdtMergeShuttle, which splices inner calls' operands into their parent and lets
 * UdtCodeGenerator build the merged call. When the node changes, the old node's planner importance
 * is set to zero.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRexCall;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.aliyun.odps.lot.cbo.utils.UdtCodeGenerator;
import com.google.common.collect.ImmutableList;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;

/**
 * Rule that tries to merge nested UDT OdpsRexCalls
 */
class OdpsUdtMergeRule extends OdpsRelOptRule {

	public static final OdpsUdtMergeRule INSTANCE = new OdpsUdtMergeRule();

	private OdpsUdtMergeRule() {

		// The operand matches every RelNode, so matches does the real filtering.
		super(operand(RelNode.class, any()), OdpsUdtMergeRule.class.getSimpleName());
	}

	@Override
	public void onMatch(RelOptRuleCall call) {

		RelNode rel = call.rel(0);
		RelNode newRel = rel.accept(new UdtMergeShuttle(rel.getCluster()));

		if (newRel != null && newRel != rel) {
			call.transformTo(newRel);
			call.getPlanner().setImportance(rel, 0.0);
		}

	}

	@Override
	public boolean matches(RelOptRuleCall call) {

		RelNode rel = call.rel(0);
		final boolean[] res = { false };

		rel.accept(new RexShuttle() {

			@Override
			public RexNode visitCall(RexCall call) {

				// Once a mergeable pair is found, the remaining calls are not examined.
				if (res[0]) {
					return call;
				}

				// Operands are visited first, so nested calls deep in an expression are checked
				// too.
				super.visitCall(call);

				if (OdpsUdtMergeRule.this.checkCall(call)) {
					res[0] = true;
				}

				return call;
			}

		});

		return res[0];
	}

	/**
	 * True only when the call is a UDT call and at least one of its direct operands is also a UDT
	 * call.
	 */
	private boolean checkCall(RexCall call) {

		if (!checkUdtCall(call)) {
			return false;
		}

		for (RexNode rexNode : call.getOperands()) {
			if (checkUdtCall(rexNode)) {
				return true;
			}
		}

		return false;
	}

	private boolean checkUdtCall(RexNode node) {
		if (!(node instanceof OdpsRexCall)) {
			return false;
		}

		OdpsRexCall call = (OdpsRexCall) node;
		if (!(call.getOperator() instanceof OdpsSqlFunction)) {
			return false;
		}

		OdpsSqlFunction fun = (OdpsSqlFunction) call.getOperator();
		String ver = (String) fun.getProperties().get("UDF_VERSION");
		return ver != null && ver.equals("UDT_V0");
	}

	private class UdtMergeShuttle extends RexShuttle {

		/**
		 * Keyed by object identity, so only call objects this shuttle itself returned are found
		 * when their parent is visited.
		 */
		private Map<OdpsRexCall, List<RexNode>> operandMap = new IdentityHashMap<>();

		private RelOptCluster cluster;

		UdtMergeShuttle(RelOptCluster cluster) {
			this.cluster = cluster;
		}

		@Override
		public RexNode visitCall(RexCall call) {

			// Operands are rewritten first, so an inner UDT call is already merged and registered
			// in operandMap here.
			RexCall newRexCall = (RexCall) super.visitCall(call);

			if (!OdpsUdtMergeRule.this.checkUdtCall(newRexCall)) {
				return newRexCall;
			}

			OdpsRexCall newCall = (OdpsRexCall) newRexCall;
			boolean merged = false;

			UdtCodeGenerator codeGen = new UdtCodeGenerator(newCall);
			ImmutableList.Builder<RexNode> operandsbuilder = ImmutableList.builder();

			for (int i = 0; i < newCall.getOperands().size(); i++) {
				RexNode rexNode = newCall.getOperands().get(i);

				if (!(rexNode instanceof OdpsRexCall)) {
					operandsbuilder.add(rexNode);
					continue;
				}

				OdpsRexCall rexCall = (OdpsRexCall) rexNode;
				List<RexNode> rexNodes = operandMap.get(rexCall);

				// An operand not produced here as a UDT call keeps its place unchanged.
				if (rexNodes == null) {
					operandsbuilder.add(rexNode);
					continue;
				}

				// The inner call's operands replace it at the same position, e.g. f(a, g(b, c))
				// gets operands [a, b, c], and codeGen is told that position i held g.
				codeGen.addOperand(i, rexCall);
				operandsbuilder.addAll(rexNodes);
				merged = true;
			}

			ImmutableList<RexNode> operands = operandsbuilder.build();

			if (merged) {
				newCall = codeGen.transform(cluster, operands);
			}

			// Unmerged calls are recorded too, so an enclosing UDT call can still flatten them.
			operandMap.put(newCall, operands);

			return newCall;
		}

	}
}

/*
 * Rewrites an ODPS-convention HashJoin into an OdpsPhysicalMergeJoin when a non-prime input is too
 * large. matches compares the estimated input sizes against a hard limit. onMatch then requests
 * that each input be hash-distributed and sorted ascending on its own join keys, so the merge join
 * receives co-partitioned, co-sorted inputs.
 */
package com.aliyun.odps.lot.cbo.rules.pop;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.core.HashJoin;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMdUtils;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMergeJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;

public class HashJoinToMergeJoinRule extends RelOptRule {
    /**
     * Size limit, in the units returned by OdpsRelMdUtils.getSize, that any non-prime input may
     * not exceed without triggering the rewrite.
     */
    private static final Double HASH_JOIN_HARD_LIMIT = 268435456d;

    public HashJoinToMergeJoinRule() {
        super(operand(HashJoin.class, OdpsRel.CONVENTION, Predicates.alwaysTrue(), any())
        );
    }

    @Override
    public boolean matches(RelOptRuleCall call) {
        HashJoin hj = call.rel(0);
        List<Double> sizes = OdpsRelMdUtils.getSize(hj.getInputs());
        for (int i = 0; i < hj.getInputs().size(); i++) {
            // The prime input is exempt, so only the other inputs are checked against the limit.
            if (hj.getPrimeIdx() == i) {
                continue;
            }
            if (sizes.get(i) > HASH_JOIN_HARD_LIMIT) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        HashJoin hj = call.rel(0);
        List<RelNode> newInputs = Lists.newArrayList();
        for (int i = 0; i < hj.getInputs().size(); i++) {
            RelNode input = hj.getInput(i);
            List<RexNode> joinKeys;
            // Input 0 takes the left-most parent keys, and input i takes join item i-1, because
            // join items are offset by one from inputs.
            if (i == 0) {
                joinKeys = hj.getLeftMostParentJoinKeys();
            } else {
                joinKeys = ((OdpsJoinItem) hj.getJoinItems().get(i - 1)).getJoinKeys();
            }
            List<Integer> keys = Lists.newArrayList();
            for (RexNode k : joinKeys) {
                ImmutableBitSet bits = RelOptUtil.InputFinder.bits(k);
                // Each key expression must reference exactly one field, whose index becomes a hash
                // and sort column. For example, keys on fields 2 and 5 give hash(2,5) with a
                // collation of 2 ASC, 5 ASC.
                assert bits.cardinality() == 1;
                keys.add(bits.nth(0));
            }
            RelDistribution dist = RelDistributions.hash(keys);
            List<OdpsRelFieldCollation> cols = Lists.newArrayList();
            for (Integer k : keys) {
                cols.add(new OdpsRelFieldCollation(k, RelFieldCollation.Direction.ASCENDING));
            }
            RelTrait col = OdpsRelCollations.of(cols);

            // convert asks the planner for this input with the new distribution, collation and
            // convention, instead of using the input as it is.
            newInputs.add(convert(input, input.getTraitSet().replace(dist).replace(col).replace(OdpsRel.CONVENTION)));
        }

        // One ascending flag is added per left-most key, matching the ascending collations
        // requested for the inputs.
        List<Boolean> ascOrder = Lists.newArrayList();
        for (RexNode key : hj.getLeftMostParentJoinKeys()) {
            ascOrder.add(true);
        }
        OdpsPhysicalMergeJoin mj = OdpsPhysicalMergeJoin.create(
            hj.getLeftMostParentJoinKeys(),
            hj.getJoinItems(),
            newInputs,
            hj.getRowType(),
            ascOrder);
        call.transformTo(mj);
    }
}

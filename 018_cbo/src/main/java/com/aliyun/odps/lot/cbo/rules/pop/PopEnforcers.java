/*
 * Holds two Volcano rules that resolve AbstractConverter nodes. PopEnforcerPassDown matches a
 * converter over a single-input PostRel node that is not a streamline read, and rebuilds that node
 * from its trait transition info for the converter's target traits. PopEnforcerSWSR matches a
 * converter over a streamline read over a streamline write. It either removes that pair or
 * replaces it with one carrying the converter's distribution and collation.
 */
package com.aliyun.odps.lot.cbo.rules.pop;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPRel;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rules.Enforcer;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;
import com.google.common.base.Predicate;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.plan.volcano.AbstractConverter;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.SingleRel;

public class PopEnforcers {
    static class PopEnforcerPassDown extends Enforcer {
        /**
         * Streamline reads are excluded here because PopEnforcerSWSR matches them. Multi-input
         * nodes are also excluded.
         */
        private static final Predicate<? super RelNode> PREDICATE = n -> !(n instanceof OdpsPhysicalStreamlineRead)
            && (n instanceof SingleRel);

        public PopEnforcerPassDown() {
            super(operand(AbstractConverter.class,
                    operand(RelNode.class, PostRel.CONVENTION, PREDICATE, any())),
                "PopEnforcerPassDown");
        }

        @Override
        public void onMatch(RelOptRuleCall call) {
            final AbstractConverter converter = call.rel(0);
            RelNode input = call.rel(1);

            RelTraitSet outTraits = converter.getTraitSet();
            assert (input instanceof OdpsPRel);
            // The input computes what must change to deliver outTraits, and the inherited newRel
            // builds the replacement from that information.
            TraitTransitionInfo transitionInfo = ((OdpsPRel) input).getTransitionInfo(outTraits);
            RelNode newInput = newRel(input, transitionInfo);
            call.transformTo(newInput);
        }
    }

    static class PopEnforcerSWSR extends RelOptRule {
        public PopEnforcerSWSR() {
            super(operand(AbstractConverter.class,
                operand(OdpsPhysicalStreamlineRead.class,
                    operand(OdpsPhysicalStreamlineWrite.class,
                        any()))), "PopEnforcerSWSR");
        }

        @Override
        public void onMatch(RelOptRuleCall call) {
            final AbstractConverter converter = call.rel(0);
            // Takes the write's own input, discarding the existing read/write pair.
            RelNode top = call.rel(2).getInput(0);

            RelTraitSet outTraits = converter.getTraitSet();
            RelDistribution od = outTraits.getTrait(RelDistributionTraitDef.INSTANCE);
            RelCollation oc = outTraits.getTrait(RelCollationTraitDef.INSTANCE);

            // With no distribution keys, the bare input replaces the pair. Otherwise, a new write
            // and read are built with the target distribution and collation.
            if (od.getKeys().isEmpty()) {
                call.transformTo(top);
            } else {
                top = OdpsPhysicalStreamlineWrite.create(top, od, oc, -1L, 0L);
                top = OdpsPhysicalStreamlineRead.create(top, od, oc, -1L, 0L);
                call.transformTo(top);
            }
        }
    }
}

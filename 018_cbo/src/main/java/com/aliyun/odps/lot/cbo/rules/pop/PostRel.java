/*
 * Defines the ODPS_POST calling convention, implemented by nodes of the PostRel interface.
 */
package com.aliyun.odps.lot.cbo.rules.pop;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;

public interface PostRel extends RelNode {
    Convention CONVENTION = new OdpsConvention("ODPS_POST");

    class OdpsConvention extends Convention.Impl {

        public OdpsConvention(String name) {
            super(name, PostRel.class);
        }

        @Override
        public boolean useAbstractConvertersForConversion(RelTraitSet fromTraits, RelTraitSet toTraits) {
            // Abstract converters are used only when neither trait set contains Convention.NONE;
            // for example, a conversion between two ODPS_POST trait sets qualifies.
            return !fromTraits.containsIfApplicable(Convention.NONE) && !toTraits.containsIfApplicable(
                Convention.NONE);
        }
    }
}

/*
 * Marker interface for ODPS relational nodes that defines their shared ODPS calling convention.
 * The convention tells the planner when to use abstract converters between two trait sets. It
 * decides this by checking whether distribution or collation traits are flagged as required
 * through OdpsRelTrait.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.trait.OdpsRelTrait;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;

public interface OdpsRel extends RelNode {

  Convention CONVENTION = new Convention.Impl("ODPS", OdpsRel.class) {
    @Override
    public boolean useAbstractConvertersForConversion(RelTraitSet fromTraits, RelTraitSet toTraits) {
      // Abstract converters are used only when moving from a set with no required trait to one
      // that has a required trait the source does not already satisfy, and neither side is in the
      // NONE convention.
      boolean use = !isRequired(fromTraits) && isRequired(toTraits) &&
                    !fromTraits.satisfies(toTraits) &&
                    !fromTraits.containsIfApplicable(Convention.NONE) &&
                    !toTraits.containsIfApplicable(Convention.NONE);
      return use;
    }

    // Distributions and collations that are not OdpsRelTrait instances never count as required.
    private boolean isRequired(RelTraitSet traits) {
      RelDistribution dist = traits.getTrait(RelDistributionTraitDef.INSTANCE);
      RelCollation col = traits.getTrait(RelCollationTraitDef.INSTANCE);
      if (dist instanceof OdpsRelTrait && ((OdpsRelTrait) dist).isRequired()) {
        return true;
      }
      if (col instanceof OdpsRelTrait && ((OdpsRelTrait) col).isRequired()) {
        return true;
      }
      return false;
    }
  };
}

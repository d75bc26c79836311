/*
 * Asks for the OdpsRel convention on the plan root and runs the planner only when the root lacks
 * it. A root already in that convention is returned without planning.
 */
package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;

import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;

public class MainTransformer extends AbstractTransformer {
  public MainTransformer(RelOptPlanner planner) {
    super(planner);
  }

  @Override
  public RelNode transform(RelNode orig) {
    // ensure convention is OdpsRel
    RelTraitSet desiredTraits = orig.getTraitSet().replace(OdpsRel.CONVENTION);
    if (!orig.getTraitSet().equals(desiredTraits)) {
      // The node returned by changeTraits is what the base transform then hands to the planner.
      RelNode rel = planner.changeTraits(orig, desiredTraits);
      return super.transform(rel);
    }
    return orig;
  }
}

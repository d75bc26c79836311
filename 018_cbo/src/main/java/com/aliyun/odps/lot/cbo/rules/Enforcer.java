package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPRel;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUnion;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptRuleOperand;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.plan.volcano.AbstractConverter;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;

/**
 * Gives a physical node the distribution and collation its parent requires. Two ways are offered
 * to the planner: the node passes the requirement down to its inputs when its transition info
 * allows it, and a shuffle (streamline write and read) redistributes and sorts its output.
 */
public class Enforcer extends OdpsRelOptRule {

  /**
   * Matches an abstract converter directly over an OdpsPRel in ODPS convention; only such nodes
   * report a trait transition.
   */
  public static final Enforcer INSTANCE = new Enforcer(
      operand(AbstractConverter.class,
          operand(RelNode.class, OdpsRel.CONVENTION, n -> n instanceof OdpsPRel, any())),
      "Enforcer");

  public Enforcer(RelOptRuleOperand operand, String description) {
    super(operand, description);
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    AbstractConverter converter = call.rel(0);
    RelNode input = call.rel(1);
    RelTraitSet required = converter.getTraitSet();
    // The input already delivers the required traits: nothing to enforce.
    if (input.getTraitSet().satisfies(required)) {
      return;
    }
    RelNode passed = newRel(input, ((OdpsPRel) input).getTransitionInfo(required));
    // Both alternatives, passing down and shuffling, can be registered in the same call; the
    // planner weighs them.
    if (passed != null) {
      call.transformTo(passed);
    }
    RelDistribution distribution = required.getTrait(RelDistributionTraitDef.INSTANCE);
    RelCollation collation = required.getTrait(RelCollationTraitDef.INSTANCE);
    // Only a required distribution is shuffled to; a collation alone has nothing to shuffle on.
    if (distribution != null && distribution.getType() != RelDistribution.Type.ANY) {
      // Shuffle with limit -1 (keep all rows) and offset 0. The write is laid out by the required
      // distribution and collation, and the read delivers them.
      RelNode write = OdpsPhysicalStreamlineWrite.create(input, distribution, collation, -1L, 0L);
      call.transformTo(OdpsPhysicalStreamlineRead.create(write, distribution, collation, -1L, 0L));
    }
  }

  /**
   * The node rebuilt on its inputs converted to the traits the transition asks of them, so it
   * delivers the parent trait; null when the node cannot pass a requirement down.
   */
  protected RelNode newRel(RelNode input, TraitTransitionInfo info) {
    // No info, a NONE transit, or input traits that don't pair one to one with the inputs all mean
    // the requirement can't be passed down.
    if (info == null || info.getTransitMode() == TraitTransitionInfo.TransitMode.NONE
        || info.getInputTraits().size() != input.getInputs().size()) {
      return null;
    }
    List<RelNode> inputs = new ArrayList<>();
    for (int i = 0; i < input.getInputs().size(); i++) {
      // Each input is required, in ODPS convention, to have the traits the transition asks of it.
      inputs.add(convertRequired(input.getInput(i),
          info.getInputTraits().get(i).replace(OdpsRel.CONVENTION)));
    }
    RelTraitSet traits = info.getParentTrait().replace(OdpsRel.CONVENTION);
    if (input instanceof OdpsPhysicalUnion) {
      // a union delivers its inputs' order only by merging them on it
      RelCollation collation = traits.getTrait(RelCollationTraitDef.INSTANCE);
      // An empty collation is passed as null.
      return OdpsPhysicalUnion.create(traits, inputs,
          collation.getFieldCollations().isEmpty() ? null : collation);
    }
    // Any other node is copied with the parent trait onto the converted inputs.
    return input.copy(traits, inputs);
  }
}

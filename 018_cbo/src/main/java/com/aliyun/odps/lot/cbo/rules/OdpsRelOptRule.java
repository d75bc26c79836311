package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.trait.OdpsRelTrait;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleOperand;
import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.tools.RelBuilderFactory;

/**
 * Base of the optimizer's rules. Inputs are converted to what a node requires: every ODPS trait
 * (distribution, collation) in the wanted set is turned into its required form, which an input
 * satisfies when it delivers at least that much.
 */
public abstract class OdpsRelOptRule extends RelOptRule {

  public OdpsRelOptRule(RelOptRuleOperand operand) {
    // A null description makes RelOptRule derive one from the class name.
    this(operand, null);
  }

  /** The rules build with OdpsRelBuilder: TableScanRules and others cast call.builder() to it. */
  public OdpsRelOptRule(RelOptRuleOperand operand, String description) {
    super(operand, OdpsRelFactories.LOGICAL_BUILDER, description);
  }

  public OdpsRelOptRule(RelOptRuleOperand operand, RelBuilderFactory relBuilderFactory,
                        String description) {
    // For rules that build with another builder factory.
    super(operand, relBuilderFactory, description);
  }

  /** The input in the required form of {@code toTraits}. */
  public static RelNode convertRequired(RelNode rel, RelTraitSet toTraits) {
    RelTraitSet required = toTraits;
    // Walks the trait slots by index; traits that are not OdpsRelTrait are kept as given.
    for (int i = 0; i < toTraits.size(); ++i) {
      RelTrait trait = toTraits.getTrait(i);
      if (trait instanceof OdpsRelTrait) {
        // Replacing by index keeps the slot order of the set.
        required = required.replace(i, ((OdpsRelTrait) trait).require());
      }
    }
    // convert returns rel itself when it already has these traits, otherwise asks the planner for
    // it in this form.
    return convert(rel, required);
  }

  /**
   * The input in the given convention, with the distribution and collation it has required (the
   * physical node made over it keeps the logical node's traits, which came from this input).
   */
  public static RelNode convertRequired(RelNode rel, RelTrait convention) {
    // Keeps the input's own distribution and collation and swaps only the convention.
    return convertRequired(rel, rel.getTraitSet().replace(convention));
  }

  /**
   * The input in the physical convention with the given distribution and collation. Forced, the
   * input is shuffled (streamline write and read) to exactly these traits; not forced, they are
   * required as in {@link #convertRequired}.
   */
  public static RelNode repartition(RelNode rel, RelTraitSet traits, boolean force) {
    // The wanted physical traits: OdpsRel.CONVENTION plus the given distribution and collation.
    RelTraitSet physical = traits.replace(OdpsRel.CONVENTION);
    if (!force) {
      return convertRequired(rel, physical);
    }
    RelDistribution distribution = physical.getTrait(RelDistributionTraitDef.INSTANCE);
    RelCollation collation = physical.getTrait(RelCollationTraitDef.INSTANCE);
    // The input only has to be in the physical convention; the write and read pair then delivers
    // exactly this distribution and collation, whatever the input had.
    RelNode write = OdpsPhysicalStreamlineWrite.create(
        convert(rel, rel.getTraitSet().replace(OdpsRel.CONVENTION)), distribution, collation, -1L, 0L);
    return OdpsPhysicalStreamlineRead.create(write, distribution, collation, -1L, 0L);
  }

  public static RelNode repartition(RelNode rel, RelDistribution distribution,
                                    RelCollation collation, boolean force) {
    // Keeps the input's convention and other traits; the overload called here then sets the
    // physical convention.
    return repartition(rel, rel.getTraitSet().replace(distribution).replace(collation), force);
  }
}

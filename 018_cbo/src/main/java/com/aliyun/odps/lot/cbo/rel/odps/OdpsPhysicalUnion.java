/*
 * Defines the ODPS physical UNION ALL operator for the Calcite planner, which may also carry an
 * optional collation describing an order over its output. The nested converter rule turns a
 * LogicalUnion into this node and converts each input to the ODPS convention. The planner then
 * asks the node for its cost, for the traits to request from its inputs, and for a signature and
 * identity test used to match equal nodes. refTransform rebuilds the node when its inputs' fields
 * have been renumbered, and carries the collation over to the new field numbers.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.rules.OdpsRelOptRule;
import com.aliyun.odps.lot.cbo.trait.RelRangeDistribution;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.core.SetOp;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.logical.LogicalUnion;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.IntPair;
import org.apache.calcite.util.mapping.Mapping;

public class OdpsPhysicalUnion extends Union implements OdpsPRel, OdpsPhysicalIdentifier{
  /**
   * Optional collation kept apart from the trait set; copy and refTransform carry it over, and
   * signature, identity and plan output all include it.
   */
  private RelCollation collection;

  public RelCollation getCollation() {
    return collection;
  }

  protected OdpsPhysicalUnion(RelOptCluster cluster, RelTraitSet traits,
                                   List<RelNode> inputs) {
    // Delegates with no collation, which is what the converter rule produces.
    this(cluster, traits, inputs, null);
  }
  protected OdpsPhysicalUnion(RelOptCluster cluster, RelTraitSet traits,
                                   List<RelNode> inputs, RelCollation collation) {
    // The last argument fixes all to true, so every node built here is a UNION ALL.
    super(cluster, RelTraitSetUtil.convertDelivered(traits), inputs, true);
    this.collection = collation;
  }

  @Override
  public SetOp copy(RelTraitSet traitSet, List<RelNode> list, boolean b) {
    return new OdpsPhysicalUnion(getCluster(), traitSet, list, collection);
  }

  public static OdpsPhysicalUnion create(List<RelNode> inputs) {
    // The cluster is taken from the first input, so inputs must not be empty.
    return create(inputs, null);
  }

  public static OdpsPhysicalUnion create(RelTraitSet traitSet,
                                         List<RelNode> inputs, RelCollation collation) {
    return new OdpsPhysicalUnion(inputs.get(0).getCluster(), traitSet, inputs, collation);
  }

  public static OdpsPhysicalUnion create(List<RelNode> inputs, RelCollation collation) {
    final RelOptCluster cluster = inputs.get(0).getCluster();
    final RelTraitSet traitSet =
        cluster.traitSet().replace(OdpsRel.CONVENTION);
    return new OdpsPhysicalUnion(cluster, traitSet, inputs, collation);
  }

  @Override public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    // Reads the collation trait, not the collection field: an unordered union is given a tiny
    // cost.
    if (getTraitSet().getTrait(RelCollationTraitDef.INSTANCE).getFieldCollations().isEmpty()) {
      return planner.getCostFactory().makeTinyCost();
    }
    // Ordered case: rc is the total input row count and CPU grows as rc·ln(rc+1); inputs of 100
    // and 900 rows give rc = 1000 and CPU ≈ 1000 × 6.91 ≈ 6909, with zero IO.
    double rc = inputs.stream().mapToDouble(mq::getRowCount).sum();
    return planner.getCostFactory().makeCost(rc, rc * Math.log(rc + 1), 0);
  }

  public static final RelOptRule ODPS_PHYSICAL_UNION_RULE = new OdpsPhysicalUnionRule();
  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
    if (!all) {
      return TraitTransitionInfo.NONE;
    }
    // a range distribution without boundaries is not passed down to the inputs
    RelDistribution distribution = parentTraits.getTrait(RelDistributionTraitDef.INSTANCE);
    // A range distribution whose boundary list is null yields NONE, so no traits are requested
    // from the inputs.
    if (distribution.getType() == RelDistribution.Type.RANGE_DISTRIBUTED) {
      RelRangeDistribution rangeDistribution = (RelRangeDistribution) distribution;
      if (rangeDistribution.getBoundaryList() == null) {
        return TraitTransitionInfo.NONE;
      }
    }
    List<RelTraitSet> inputTraits = new ArrayList<>();
    for (RelNode relNode : getInputs()) {
      // Every input is asked for exactly the parent's traits, one entry per input in input order.
      inputTraits.add(parentTraits);
    }
    return TraitTransitionInfo.create(TraitTransitionInfo.TransitMode.UNDETERMINED, inputTraits, parentTraits);
  }

  @Override
  public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings, List<RelNode> newInputs) {
    boolean isSame = true;
    // Mappings are compared as ordered lists of source/target pairs; a union needs all inputs
    // renumbered identically because its output column i is column i of every input.
    List<IntPair> map0 = Lists.newArrayList(inputMappings.get(0).iterator());
    for (int i = 1; i < inputMappings.size(); i++) {
      List<IntPair>  mapi = Lists.newArrayList(inputMappings.get(i).iterator());
      if (!Objects.equals(map0, mapi)) {
        isSame = false;
        break;
      }
    }
    if (!isSame) {
      throw new RuntimeException("The inputs of the union with different mapping is unexpected.");
    }
    // remap the collation onto the new input fields
    RelCollation newCollation
        = collection == null ? null : RelTraitSetUtil.applyStrict(collection, inputMappings.get(0));
    // The trait set and the collation are both remapped with the first input's mapping, and that
    // same mapping is returned as the union's own output mapping.
    RelNode newNode = create(
        RelTraitSetUtil.applyStrict(getTraitSet(), inputMappings.get(0)), newInputs, newCollation);
    return Pair.of(newNode, inputMappings.get(0));
  }

  private static class OdpsPhysicalUnionRule extends ConverterRule {
    private OdpsPhysicalUnionRule() {
      super(LogicalUnion.class, Convention.NONE, OdpsRel.CONVENTION,
          "OdpsPhysicalUnionRule");
    }

    @Override public RelNode convert(RelNode rel) {
      // The rule sets no collation, and each input is requested in the ODPS convention.
      return new OdpsPhysicalUnion(
          rel.getCluster(),
          rel.getTraitSet().replace(OdpsRel.CONVENTION),
          Lists.transform(rel.getInputs(), (RelNode input) -> OdpsRelOptRule.convertRequired(input, OdpsRel.CONVENTION)));
    }
  }

  @Override
  public int getSignature(boolean withoutInput) {
    if (withoutInput) {
      // Without inputs the hash combines the class simple name with the collation text, so unions
      // with different collations differ; with inputs it is only the class hash.
      return this.getClass().getSimpleName().hashCode()
          ^ (collection == null ? 0 : getCollation().toString().hashCode());
    }
    return this.getClass().hashCode();
  }

  @Override
  public boolean isIdentical(RelNode rel) {
    if (! (rel instanceof OdpsPhysicalUnion)) {
      return false;
    }
    // The collations must be equal, or both null, before the inputs are compared.
    if (((OdpsPhysicalUnion) rel).collection != null) {
      if (!((OdpsPhysicalUnion) rel).collection.equals(this.collection)) {
        return false;
      }
    } else {
      if (this.collection != null) {
        return false;
      }
    }
    return OdpsRelOptUtils.isIdenticalInputs(this, rel);
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    super.explainTerms(pw);
    // The collation appears in plan output only when one is set.
    if (collection != null) {
      pw.item("collation", collection);
    }
    return pw;
  }
}

/*
 * Physical form of an ad hoc sink. A converter rule turns a logical AdhocSink with the NONE
 * convention into this node and requires the input in the ODPS convention. refTransform rewrites
 * the sink's field expressions when input field references change. The node never reports identity
 * with another node, and its signature depends on the denoise flag.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.rel.core.AdhocSink;
import com.aliyun.odps.lot.cbo.rules.OdpsRelOptRule;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexPermuteInputsShuttle;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;

public class OdpsPhysicalAdhocSink extends AdhocSink implements OdpsPRel, OdpsPhysicalIdentifier {

  protected OdpsPhysicalAdhocSink(RelOptCluster cluster,
                                  RelTraitSet traits,
                                  RelNode input,
                                  List<Pair<RexNode, String>> fields,
                                  String seq) {
    super(cluster, traits, input, fields, seq);
  }

  public static OdpsPhysicalAdhocSink create(RelTraitSet traitSet,
                                             RelNode input,
                                             List<Pair<RexNode, String>> fields,
                                             String seq) {
    return new OdpsPhysicalAdhocSink(input.getCluster(), traitSet, input, fields, seq);
  }

  @Override
  public boolean isIdentical(RelNode rel) {
    // Always false, so no two sinks are treated as identical.
    return false;
  }

  @Override
  public int getSignature(boolean denoise) {
    // Without denoise, the object's own hashCode is used. With denoise, the text of each
    // expression and name pair is combined by XOR, so field order does not matter and two equal
    // pairs cancel out.
    if (!denoise) {
      return this.hashCode();
    }

    int hashCode = 0;
    for (Pair<RexNode, String> pair : getFields()) {
      hashCode ^= (pair.getKey() + pair.getValue()).hashCode();
    }
    return hashCode;
  }

  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
    // The node's own trait set is passed to the parent traits in TRANSPARENT mode.
    return TraitTransitionInfo.create(TraitTransitionInfo.TransitMode.TRANSPARENT,
                                      ImmutableList.of(getTraitSet()), parentTraits);
  }

  @Override
  public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings, List<RelNode> newInputs) {
    // Exactly one mapping and one input are expected. The second assertion requires either a
    // mapping or a changed input.
    assert inputMappings.size() == 1 && newInputs.size() == 1;
    Mapping inputRefMapping = inputMappings.get(0);
    RelNode input = newInputs.get(0);
    assert inputRefMapping != null || input != getInput();

    // Each field expression has its input references permuted through the mapping, and the field
    // names are kept.
    List<Pair<RexNode, String>> newFields = fields.stream()
        .map(rexNodeStringPair -> Pair.of(
            rexNodeStringPair.left.accept(RexPermuteInputsShuttle.of(inputRefMapping)),
            rexNodeStringPair.right)
        ).collect(Collectors.toList());

    // The trait set is adjusted through the same mapping. The input mapping is returned as the
    // node's own, since the sink's field references follow it.
    RelNode newNode = create(RelTraitSetUtil.applyStrict(getTraitSet(), inputRefMapping),
                             input, newFields, seq);
    return Pair.of(newNode, inputRefMapping);
  }

  @Override
  protected RelNode copy(RelTraitSet traitSet, RelNode input) {
    return new OdpsPhysicalAdhocSink(getCluster(), traitSet, input, fields, seq);
  }

  public static final RelOptRule ODPS_PHYSICAL_ADHOCSINK_RULE =
      new OdpsPhysicalAdhocSinkRule(Convention.NONE, OdpsPhysicalAdhocSink.CONVENTION);

  private static class OdpsPhysicalAdhocSinkRule extends ConverterRule {

    private OdpsPhysicalAdhocSinkRule(Convention from, Convention to) {
      super(AdhocSink.class, from, to, "OdpsPhysicalAdhocSinkRule");
    }

    @Override
    public RelNode convert(RelNode rel) {
      AdhocSink adhocSink = (AdhocSink) rel;
      RelNode input = adhocSink.getInput();
      // The new node takes the input's traits with the ODPS convention, and the input is converted
      // to that convention as required.
      return new OdpsPhysicalAdhocSink(
          rel.getCluster(),
          input.getTraitSet().replace(OdpsRel.CONVENTION),
          OdpsRelOptRule.convertRequired(input, OdpsRel.CONVENTION),
          adhocSink.getFields(),
          adhocSink.getSeq());
    }
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    return super.computeSelfCost(planner, mq);
  }
}

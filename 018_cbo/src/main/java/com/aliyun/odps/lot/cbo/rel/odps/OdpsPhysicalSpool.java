/*
 * Defines a physical spool in the ODPS convention, plus a converter rule that turns logical Spool
 * nodes in Convention.NONE into it, converting their input to the ODPS convention. create builds a
 * spool that exposes every input column in order, with the input's own row type and traits.
 * refTransform does not rebuild a spool. It returns the new input in the spool's place, along with
 * a mapping from spool output positions to the new input's positions, derived from commonProjects
 * and the input mapping. Signature is a constant and no trait transition is offered.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.rel.core.Spool;
import com.aliyun.odps.lot.cbo.rules.OdpsRelOptRule;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;
import org.apache.calcite.util.mapping.Mappings;

public class OdpsPhysicalSpool extends Spool implements OdpsPRel {

  protected OdpsPhysicalSpool(RelOptCluster cluster, RelTraitSet traitSet, RelNode input,
                              List<Integer> projects,
                              RelDataType rowType) {
    super(cluster, traitSet, input, projects, rowType);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, RelNode input,
                      List<Integer> commonProjects) {
    return new OdpsPhysicalSpool(this.getCluster(), traitSet, input,
                                 commonProjects, rowType);
  }

  public static OdpsPhysicalSpool create(RelNode input) {
    // commonProjects is the identity 0..n-1 for an n-column input, so nodes made here satisfy the
    // size assertion in refTransform.
    return new OdpsPhysicalSpool(input.getCluster(), input.getTraitSet(), input,
                                 ImmutableIntList.range(0, input.getRowType().getFieldCount()),
                                 input.getRowType());
  }

  public final static RelOptRule ODPS_PHYSICAL_SPOOL_RULE = new OdpsPhysicalSpoolRule();

  /**
   * Every spool gets the same signature, whatever denoise is.
   */
  public int getSignature(boolean denoise) {
    return 0;
  }

  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
    return TraitTransitionInfo.NONE;
  }

  @Override
  public Pair<RelNode, Mapping> refTransform(List<Mapping> inputsMapping, List<RelNode> newInputs) {
    assert inputsMapping.size() == 1 && newInputs.size() == 1;
    // commonProjects must hold one entry per input field.
    assert commonProjects.size() == getInput().getRowType().getFieldCount();
    Mappings.TargetMapping inputRefMapping = inputsMapping == null ? null : inputsMapping.get(0);
    RelDataType spoolRowType = getRowType();
    Mappings.TargetMapping refMapping = null;
    if (inputRefMapping != null) {
      // A spool position is looked up by its index in commonProjects, then sent through the input
      // mapping. Example: with commonProjects [2, 0, 1], position 0 has index 1, so it maps to the
      // input mapping's target of 1.
      refMapping = Mappings.target(
          value -> inputRefMapping.getTarget(commonProjects.indexOf(value)),
          spoolRowType.getFieldCount(),
          inputRefMapping.getTargetCount());
    } else if (commonProjects.size() != spoolRowType.getFieldCount()) {
      // With no input mapping, the index in commonProjects is the target itself. This branch runs
      // only when the list length differs from the spool's field count.
      refMapping = Mappings.target(value -> commonProjects.indexOf(value),
                                   spoolRowType.getFieldCount(),
                                   commonProjects.size());
    }
    // The target mapping is rewrapped as a Mapping with the same source and target counts; it is
    // null when neither branch built one.
    Mapping newMapping = refMapping == null ? null: Mappings.target(
        refMapping,
        refMapping.getSourceCount(),
        refMapping.getTargetCount());
    // The spool is dropped from the rewritten plan, and the new input stands in for it.
    return Pair.of(newInputs.get(0), newMapping);
  }

  private static class OdpsPhysicalSpoolRule extends ConverterRule {

    private OdpsPhysicalSpoolRule() {
      // Matches Spool nodes in Convention.NONE and produces nodes in OdpsRel.CONVENTION.
      super(Spool.class, Convention.NONE, OdpsRel.CONVENTION, "OdpsPhysicalSpoolRule");
    }

    public RelNode convert(RelNode rel) {
      Spool spool = (Spool) rel;
      // The input is requested in the ODPS convention through convertRequired. commonProjects and
      // the row type are carried over unchanged.
      return new OdpsPhysicalSpool(spool.getCluster(), spool.getTraitSet()
          .replace(OdpsRel.CONVENTION),
                                   OdpsRelOptRule.convertRequired(spool.getInput(), OdpsRel.CONVENTION),
                                   spool.getCommonProjects(), spool.getRowType());
    }
  }
}

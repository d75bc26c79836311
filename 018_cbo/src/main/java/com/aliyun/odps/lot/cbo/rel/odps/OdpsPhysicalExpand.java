/*
 * Defines the physical form of the expand operator and the converter rule that produces it from
 * OdpsLogicalExpand. The node passes no trait requirements to its input and does not support
 * reference transformation.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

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
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;

/**
 * Physical expand: every input row is emitted once per project list.
 */
public class OdpsPhysicalExpand extends OdpsExpand implements OdpsPRel {

  public OdpsPhysicalExpand(RelOptCluster cluster, RelTraitSet traits, RelNode input,
                            RelDataType outputRowType, List<List<RexNode>> projects,
                            int expandIdIndex) {
    super(cluster, traits, input, outputRowType, projects, expandIdIndex);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    return new OdpsPhysicalExpand(getCluster(), traitSet, inputs.get(0), outputRowType, projects,
        expandIdIndex);
  }

  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
    // NONE: whatever the parent requires is not pushed down to the input.
    return TraitTransitionInfo.NONE;
  }

  @Override
  public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings,
                                             List<RelNode> newInputs) {
    // Any caller asking to remap this node's column references gets UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  private static class OdpsPhysicalExpandRule extends ConverterRule {

    private OdpsPhysicalExpandRule() {
      // Matches only OdpsLogicalExpand nodes in Convention.NONE.
      super(OdpsLogicalExpand.class, Convention.NONE, OdpsRel.CONVENTION,
          "OdpsPhysicalExpandRule");
    }

    @Override
    public RelNode convert(RelNode rel) {
      OdpsLogicalExpand expand = (OdpsLogicalExpand) rel;
      // The input is converted to the ODPS convention as well; the row type, project lists and
      // expand id index are carried over unchanged.
      return new OdpsPhysicalExpand(expand.getCluster(),
          expand.getTraitSet().replace(OdpsRel.CONVENTION),
          OdpsRelOptRule.convertRequired(expand.getInput(), OdpsRel.CONVENTION),
          expand.getRowType(), expand.getProjects(), expand.expandIdIndex);
    }
  }

  /**
   * The constructor is private, so this is the only instance of the rule.
   */
  public static final RelOptRule ODPS_PHYSICAL_EXPAND_RULE = new OdpsPhysicalExpandRule();
}

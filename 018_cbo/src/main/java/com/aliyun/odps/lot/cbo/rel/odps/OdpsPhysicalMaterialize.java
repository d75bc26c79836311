/*
 * Turns a logical materialize node into its physical counterpart and lets the optimizer compare
 * and copy such nodes. The nested converter rule replaces the node's convention trait, asks for
 * the input in the same physical convention, and carries over the materialize columns and row
 * type.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.rel.core.Materialize;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalMaterialize;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;

public class OdpsPhysicalMaterialize extends Materialize
    implements OdpsPRel, OdpsPhysicalIdentifier {
  protected OdpsPhysicalMaterialize(RelOptCluster cluster, RelTraitSet traitSet, RelNode input,
                                    List<Integer> materializeColumns, RelDataType materializeType) {
    super(cluster, traitSet, input, materializeColumns, materializeType);
  }

  @Override
  public boolean isIdentical(RelNode rel) {
    if (this == rel) {
      return true;
    } else if (!(rel instanceof OdpsPhysicalMaterialize)) {
      return false;
    }

    OdpsPhysicalMaterialize that = (OdpsPhysicalMaterialize) rel;
    return this.getMaterializeColumns().equals(that.getMaterializeColumns())
        && OdpsRelOptUtils.isIdenticalInputs(this.getInput(), that.getInput());
  }

  @Override
  public int getSignature(boolean denoise) {
    // Each column index is XORed into the input row type's string hash, so order is ignored and
    // equal indices cancel: columns [1, 2] and [3] both give h ^ 3.
    int hashCode = 0;
    hashCode ^= getInput().getRowType().toString().hashCode();
    for (Integer index : getMaterializeColumns()) {
      hashCode ^= index.hashCode();
    }
    return hashCode;
  }

  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet required) {
    // No trait change is reported, whatever traits are required.
    return TraitTransitionInfo.NONE;
  }

  @Override
  public Pair<RelNode, Mapping> refTransform(List<Mapping> requiredMappings, List<RelNode> inputs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, RelNode input, List<Integer> materializeColumns,
                      RelDataType materializeType) {
    // The copy keeps this node's cluster; only traits, input, columns and type come from the
    // caller.
    return new OdpsPhysicalMaterialize(this.getCluster(), traitSet,
                                       input, materializeColumns, materializeType);
  }

  /**
   * Matches nodes in the NONE convention and emits them in this class's convention.
   */
  public static final RelOptRule ODPS_PHYSICAL_MATERIALIZE_RULE =
      new OdpsPhysicalMaterializeRule(Convention.NONE, OdpsPhysicalMaterialize.CONVENTION);

  private static class OdpsPhysicalMaterializeRule extends ConverterRule {
    public OdpsPhysicalMaterializeRule(Convention in, Convention out) {
      super(Materialize.class, in, out, "OdpsPhysicalMaterializeRule");
    }

    public RelNode convert(RelNode rel) {
      final OdpsLogicalMaterialize materialize = (OdpsLogicalMaterialize) rel;
      // Only the convention trait is swapped; other traits of the logical node are kept, then
      // simplified.
      final RelTraitSet newTraitSet =
          materialize.getTraitSet().replace(getOutTrait()).simplify();
      final RelNode input = materialize.getInput();
      return new OdpsPhysicalMaterialize(
          rel.getCluster(),
          newTraitSet,
          convert(input, getOutTrait()),
          materialize.getMaterializeColumns(),
          materialize.getRowType());
    }
  }
}

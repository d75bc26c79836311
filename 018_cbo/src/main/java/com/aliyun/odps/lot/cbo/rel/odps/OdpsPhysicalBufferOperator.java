/*
 * Single-input physical buffer node with no expressions of its own. It reports no trait
 * transition. refTransform rebuilds it over the new input and passes the input mapping through
 * unchanged. Two buffers are identical when they have identical inputs, and the signature depends
 * only on the class.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;

public class OdpsPhysicalBufferOperator extends SingleRel implements OdpsPRel, OdpsPhysicalIdentifier {

  protected OdpsPhysicalBufferOperator(RelOptCluster cluster, RelTraitSet traits, RelNode input) {
    super(cluster, traits, input);
  }

  public static OdpsPhysicalBufferOperator create(RelNode input) {
    RelOptCluster cluster = input.getCluster();
    // Starts from the cluster's default trait set and sets only the convention, so the input's
    // traits are not carried over.
    RelTraitSet traitSet = cluster.traitSet().replace(CONVENTION);
    return new OdpsPhysicalBufferOperator(input.getCluster(), traitSet, input);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    assert inputs.size() == 1;
    return new OdpsPhysicalBufferOperator(getCluster(), traitSet, inputs.get(0));
  }

  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
    return TraitTransitionInfo.NONE;
  }

  @Override
  public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings, List<RelNode> newInputs) {
    // Exactly one mapping and one input are expected. The second assertion requires either a
    // mapping or a changed input. The node is then rebuilt through create.
    assert inputMappings.size() == 1 && newInputs.size() == 1;
    Mapping inputRefMapping = inputMappings.get(0);
    RelNode input = newInputs.get(0);
    assert inputRefMapping != null || input != getInput();
    RelNode newNode = create(input);
    return Pair.of(newNode, inputRefMapping);
  }

  @Override
  public boolean isIdentical(RelNode rel) {
    if (!(rel instanceof OdpsPhysicalBufferOperator)) {
      return false;
    }
    return OdpsRelOptUtils.isIdenticalInputs(this, rel);
  }

  @Override
  public int getSignature(boolean denoise) {
    // With denoise, the hash of the class's simple name is used; without it, the Class object's
    // hash.
    return denoise ? this.getClass().getSimpleName().hashCode() : this.getClass().hashCode();
  }

}

/*
 * Defines a single-input physical node that carries a reference to a separate table-sink node
 * alongside its input. The sink is not passed to the superclass, so it is not one of the node's
 * inputs, and copy keeps the same sink reference. Only the same instance counts as identical.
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

public class OdpsPhysicalMetaSink extends SingleRel implements OdpsPRel, OdpsPhysicalIdentifier {
  private final RelNode tableSink;

  /**
   * Protected, so code outside the package and subclasses builds it through create.
   */
  protected OdpsPhysicalMetaSink(RelOptCluster cluster, RelTraitSet traits, RelNode input, RelNode tableSink) {
    super(cluster, traits, input);
    this.tableSink = tableSink;
  }

  public static OdpsPhysicalMetaSink create(RelOptCluster cluster, RelTraitSet traits, RelNode input, RelNode tableSink) {
    return new OdpsPhysicalMetaSink(cluster, traits, input, tableSink);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    return new OdpsPhysicalMetaSink(getCluster(), traitSet, sole(inputs), tableSink);
  }

  public RelNode getTableSink() {
    return tableSink;
  }

  @Override
  public boolean isIdentical(RelNode rel) {
    return rel == this;
  }

  @Override
  public int getSignature(boolean denoise) {
    // With denoise, every instance has the same signature, the hash of the simple class name;
    // without it, the object's own hashCode makes it instance-specific.
    return denoise ? this.getClass().getSimpleName().hashCode() : this.hashCode();
  }

  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
    return TraitTransitionInfo.NONE;
  }

  @Override
  public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings, List<RelNode> newInputs) {
    throw new UnsupportedOperationException();
  }
}

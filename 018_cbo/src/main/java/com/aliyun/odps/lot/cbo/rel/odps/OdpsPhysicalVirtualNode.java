/*
 * Physical ODPS node that gathers several plan roots under one virtual root. It is built either
 * from LogicalVirtualRoot by the converter rule exposed as ODPS_PHYSICAL_VIRTUALROOT_RULE or
 * directly through create. create returns a lone input unchanged and otherwise takes the cluster
 * from the first input. The node never reports itself identical to another, and its signature is
 * the constant 0.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.rel.core.VirtualRoot;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalVirtualRoot;
import com.aliyun.odps.lot.cbo.rules.OdpsRelOptRule;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;

public class OdpsPhysicalVirtualNode extends VirtualRoot implements OdpsRel, OdpsPhysicalIdentifier {

  protected OdpsPhysicalVirtualNode(RelOptCluster cluster,
                                    RelTraitSet traitSet,
                                    List<RelNode> inputs) {
    super(cluster, traitSet, inputs);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    // copy delegates to create, so copying with one input yields that input itself, and the given
    // trait set is replaced by the cluster's default set.
    return create(inputs);
  }

  public static RelNode create(List<RelNode> inputs) {
    if (inputs == null || inputs.isEmpty()) {
      // A null or empty input list cannot form a root and is rejected rather than producing an
      // empty node.
      throw new UnsupportedOperationException("Input of virtual root is null or empty.");
    } else if (inputs.size() == 1) {
      // A single input needs no virtual root.
      return inputs.get(0);
    }
    RelNode root = inputs.get(0);
    RelOptCluster cluster = root.getCluster();

    return new OdpsPhysicalVirtualNode(cluster, cluster.traitSet(), inputs);
  }

  private static class OdpsPhysicalVirtualRootRule extends ConverterRule {

    private OdpsPhysicalVirtualRootRule() {
      super(LogicalVirtualRoot.class, Convention.NONE, OdpsRel.CONVENTION,
            "OdpsPhysicalVirtualRootRule");
    }

    @Override
    public RelNode convert(RelNode rel) {
      // Each input is wrapped by convertRequired into the ODPS convention. Lists.transform returns
      // a lazy view, so each conversion runs when the list element is read.
      return new OdpsPhysicalVirtualNode(rel.getCluster(),
                                        rel.getTraitSet().replace(CONVENTION),
                                        Lists.transform(rel.getInputs(),
                                                        input -> OdpsRelOptRule
                                                            .convertRequired(input, CONVENTION)));
    }
  }

  public static final RelOptRule ODPS_PHYSICAL_VIRTUALROOT_RULE =
      new OdpsPhysicalVirtualRootRule();

  @Override
  public boolean isIdentical(RelNode rel) {
    // Returning false means this node is never treated as a duplicate of another node in identity
    // comparisons.
    return false;
  }

  @Override
  public int getSignature(boolean denoise) {
    return 0;
  }
}

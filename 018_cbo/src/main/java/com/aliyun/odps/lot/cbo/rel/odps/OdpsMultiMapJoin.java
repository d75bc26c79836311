/*
 * A multi-join that also carries an integer prime, which is kept across copies and shown in the
 * explain output. Nodes are built through create, which takes the cluster from the first input and
 * uses the NONE convention.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;

public class OdpsMultiMapJoin extends OdpsMultiJoin {

  protected final int prime;

  OdpsMultiMapJoin(RelOptCluster cluster,
                   RelTraitSet traitSet,
                   List<RexNode> leftMostParentJoinKeys,
                   List<OdpsJoinItem> joinItem,
                   List<RelNode> inputs,
                   RelDataType rowType,
                   int prime) {
    super(cluster, traitSet, leftMostParentJoinKeys, joinItem, inputs, rowType);
    this.prime = prime;
  }

  /**
   * inputs must be non-empty, because the cluster comes from its first element.
   */
  public static OdpsMultiMapJoin create(List<RexNode> leftMostParentJoinKeys,
                                        List<OdpsJoinItem> joinItems,
                                        List<RelNode> inputs,
                                        RelDataType rowType,
                                        int prime) {
    RelOptCluster cluster = inputs.get(0).getCluster();
    RelTraitSet traitSet = cluster.traitSetOf(Convention.NONE);
    return new OdpsMultiMapJoin(cluster, traitSet, leftMostParentJoinKeys, joinItems, inputs, rowType, prime);
  }

  @Override
  public OdpsMultiJoin copy(List<RexNode> leftMostParentJoinKeys, List<OdpsJoinItem> joinItem, List<RelNode> inputs, RelDataType rowType) {
    return OdpsMultiMapJoin.create(leftMostParentJoinKeys, joinItem, inputs, rowType, prime);
  }

  public int getPrime() {
    return prime;
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    // Appends prime after the inputs and item terms.
    return super.explainTerms(pw).item("prime", prime);
  }

}

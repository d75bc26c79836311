/*
 * Holds literal rows of a given row type as a logical values node in NONE; create and copy both
 * build an OdpsLogicalValues, so later rules still see this subclass.
 */
package com.aliyun.odps.lot.cbo.rel.logical;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;

/** Constant rows, in the NONE convention; converted like any LogicalValues. */
public class OdpsLogicalValues extends LogicalValues {

  public OdpsLogicalValues(RelOptCluster cluster, RelTraitSet traitSet, RelDataType rowType,
                           ImmutableList<ImmutableList<RexLiteral>> tuples) {
    super(cluster, traitSet, rowType, tuples);
  }

  public static OdpsLogicalValues create(RelOptCluster cluster, RelDataType rowType,
                                         ImmutableList<ImmutableList<RexLiteral>> tuples) {
    return new OdpsLogicalValues(cluster, cluster.traitSetOf(Convention.NONE), rowType, tuples);
  }

  /**
   * The inputs list is ignored, as values have none; the same row type and tuples are reused and
   * only the trait set changes.
   */
  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    return new OdpsLogicalValues(getCluster(), traitSet, rowType, tuples);
  }
}

/*
 * Defines the logical materialize node on top of Materialize, which holds a list of input column
 * indexes to materialize and an explicit output row type.
 */
package com.aliyun.odps.lot.cbo.rel.logical;

import com.aliyun.odps.lot.cbo.rel.core.Materialize;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;

public class OdpsLogicalMaterialize extends Materialize {

  protected OdpsLogicalMaterialize(RelOptCluster cluster, RelTraitSet traits, RelNode input,
      List<Integer> materializeColumns,
      RelDataType rowType) {
    super(cluster, traits, input, materializeColumns, rowType);
  }

  public static OdpsLogicalMaterialize create(RelNode input, List<Integer> materializeColumns,
      RelDataType rowType) {

    // Unlike the other logical nodes here, the traits are copied unchanged from the input rather
    // than set to the NONE convention, and copy uses whatever trait set it is given.
    return new OdpsLogicalMaterialize(
        input.getCluster(),
        input.getTraitSet(),
        input,
        materializeColumns,
        rowType);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, RelNode input, List<Integer> materializeColumns,
      RelDataType rowType) {
    // The copy takes the given materializeColumns argument.
    return new OdpsLogicalMaterialize(getCluster(), traitSet, input, materializeColumns,
        rowType);
  }
}

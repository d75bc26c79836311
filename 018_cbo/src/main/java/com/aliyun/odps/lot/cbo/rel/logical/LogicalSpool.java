/*
 * Wraps an input in a logical spool node; create selects every input column, while copy lets the
 * caller pass any list of columns.
 */
package com.aliyun.odps.lot.cbo.rel.logical;

import com.aliyun.odps.lot.cbo.rel.core.Spool;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.util.ImmutableIntList;

/** Logical spool over all columns of its input, in the NONE convention. */
public class LogicalSpool extends Spool {

  protected LogicalSpool(RelOptCluster cluster, RelTraitSet traits, RelNode input,
                         List<Integer> projects) {
    // The row type passed up is always the input's full row type, whatever the projects list
    // holds.
    super(cluster, traits, input, projects, input.getRowType());
  }

  public static LogicalSpool create(RelNode input) {
    // For an input of 3 columns the projects are [0, 1, 2]; the traits are the input's with only
    // the convention replaced by NONE, so its other traits are kept.
    return new LogicalSpool(input.getCluster(), input.getTraitSet().replace(Convention.NONE), input,
        ImmutableIntList.range(0, input.getRowType().getFieldCount()));
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, RelNode input, List<Integer> commonProjects) {
    return new LogicalSpool(getCluster(), traitSet, input, commonProjects);
  }
}

/*
 * Defines the logical projection node in the NONE convention. One create builds the row type from
 * the expressions and field names and hands off to the other. That second create builds a mapping
 * from the input field count and the expressions, passes it with the input's traits to
 * RelTraitSetUtil.apply, and sets NONE on the result. copy takes the traits it is given without
 * remapping them.
 */
package com.aliyun.odps.lot.cbo.rel.logical;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.validate.SqlValidatorUtil;
import org.apache.calcite.util.mapping.Mappings;

public class OdpsLogicalProject extends Project {

  protected OdpsLogicalProject(RelOptCluster cluster, RelTraitSet traits, RelNode input,
      List<? extends RexNode> projects, RelDataType rowType) {
    super(cluster, traits, input, projects, rowType);
  }

  public static OdpsLogicalProject create(RelNode input, List<? extends RexNode> projects,
      List<String> fieldNames) {
    final RelOptCluster cluster = input.getCluster();
    // The row type comes from the expressions' types and the given names, with
    // SqlValidatorUtil.F_SUGGESTER supplied as the name suggester.
    final RelDataType rowType = RexUtil
        .createStructType(cluster.getTypeFactory(), projects, fieldNames,
            SqlValidatorUtil.F_SUGGESTER);
    return create(input, projects, rowType);
  }

  public static OdpsLogicalProject create(RelNode input, List<? extends RexNode> projects,
      RelDataType rowType) {
    final RelOptCluster cluster = input.getCluster();
    final Mappings.TargetMapping mapping = OdpsRelOptUtils.getMapping(input.getRowType().getFieldCount(), projects);
    // The mapping is applied first and the convention replaced afterwards, so traits derived from
    // the input survive while the node itself is marked NONE.
    RelTraitSet traitSet = RelTraitSetUtil.apply(input.getTraitSet(),mapping)
        .replace(Convention.NONE);
    return new OdpsLogicalProject(
        cluster,
        traitSet,
        input,
        projects,
        rowType);
  }

  @Override
  public OdpsLogicalProject copy(RelTraitSet traitSet, RelNode input, List<RexNode> projects,
      RelDataType rowType) {
    return new OdpsLogicalProject(getCluster(),
        traitSet,
        input,
        projects,
        rowType);
  }


}

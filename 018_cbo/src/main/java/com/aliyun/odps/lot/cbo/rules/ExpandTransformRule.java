package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsLogicalExpand;

import org.apache.calcite.plan.RelOptRuleCall;

/**
 * An expand with one projection list gives one row per input row: it becomes a project.
 */
public class ExpandTransformRule extends OdpsRelOptRule {

  public static final ExpandTransformRule INSTANCE = new ExpandTransformRule();

  private ExpandTransformRule() {
    // A null trait matches the expand in any convention.
    super(operand(OdpsLogicalExpand.class, null, e -> e.getProjects().size() == 1, any()),
        "ExpandTransformRule");
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    OdpsLogicalExpand expand = call.rel(0);
    // The single projection list becomes the project's expressions, under the expand's field
    // names.
    call.transformTo(OdpsRelFactories.ODPS_LOGICAL_PROJECT_FACTORY.createProject(
        expand.getInput(), expand.getProjects().get(0), expand.getRowType().getFieldNames()));
  }
}

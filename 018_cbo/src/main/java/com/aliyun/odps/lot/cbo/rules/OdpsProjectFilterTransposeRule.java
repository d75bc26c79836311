/*
 * Pushes a projection below a filter in the NONE convention, keeping plain references to the trait
 * columns of the filter's input in the pushed-down projection. A PushProjector built with that
 * preserve condition yields a top project whose input is the rebuilt filtered subtree. That input
 * is replaced by one that carries the original OdpsFilter's selectivity. Field names are then
 * realigned with the original project when the row types differ.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.hint.SelectivityDeduceUtils;
import com.aliyun.odps.lot.cbo.rel.OdpsFilter;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.rules.PushProjector;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Rule that pushes a project past a filter, keeping the filter's trait columns.
 */
public class OdpsProjectFilterTransposeRule extends OdpsRelOptRule {

  public static final OdpsProjectFilterTransposeRule INSTANCE =
      new OdpsProjectFilterTransposeRule();

  protected OdpsProjectFilterTransposeRule() {
    super(
        operand(Project.class, Convention.NONE, rel -> true,
            operand(Filter.class, Convention.NONE, filter -> true, any())
        ), null
    );
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Project origProj = call.rel(0);
    Filter filter = call.rel(1);
    RelNode rel = filter.getInput();
    RexNode origFilter = filter.getCondition();

    // Projects that contain windowed aggregates are left untouched, so the rule makes no change
    // for them.
    if (RexOver.containsOver(origProj.getProjects(), null)) {
      // Do not push down expressions with OVER clauses
      return;
    }

    ImmutableBitSet traitColumns = OdpsRelOptUtils.inputTraitKeys(filter);
    // With no trait columns, no expression is preserved, and the projector pushes only the input
    // references it needs.
    PushProjector.ExprCondition preserveExprCondition = PushProjector.ExprCondition.FALSE;
    if (!traitColumns.isEmpty()) {
      preserveExprCondition =
          node -> node instanceof RexInputRef && traitColumns.get(((RexInputRef) node).getIndex());
    }

    RelBuilder builder = call.builder();

    // Preserve references to the filter's trait columns when pushing
    PushProjector pushProjector =
        new PushProjector(
            origProj, origFilter, rel, preserveExprCondition, builder);
    // convertProject returns null when the projector finds nothing to prune, and the rule then
    // produces no alternative.
    RelNode topProject = pushProjector.convertProject(null);
    if (topProject == null) {
      return;
    }

    RelNode input = topProject.getInput(0);
    assert filter instanceof OdpsFilter;
    // Replaces the node under the new top project so that the filter's recorded selectivity is not
    // lost on the rebuilt subtree.
    topProject.replaceInput(0, SelectivityDeduceUtils
        .applySelectivity(input, ((OdpsFilter) filter).getSelectivity()));
    // The rebuilt project can differ from the original row type, for example in field names.
    // Forcing a projection of all its fields under the original names keeps the replacement's row
    // type equal to the matched project's.
    if (!topProject.getRowType().equals(origProj.getRowType())) {
      List<RexNode> fields = builder.push(topProject).fields();
      List<String> names = origProj.getRowType().getFieldNames();
      topProject = builder.project(fields, names, true).build();
    }
    call.transformTo(topProject);
  }

}

/*
 * Copies a Filter onto each input of a SetOp and rebuilds the SetOp over those filtered inputs.
 * Field references in the condition are retargeted from the set op's row type to each input's row
 * type by RexInputConverter. After registering the new plan, the rule drops the original filter's
 * importance to zero.
 */
package com.aliyun.odps.lot.cbo.rules;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.SetOp;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;

/**
 * 将Filter下推到SetOp的每个输入之下.
 */
public class OdpsFilterSetOpTransposeRule extends OdpsRelOptRule {

  public static final OdpsFilterSetOpTransposeRule INSTANCE = new OdpsFilterSetOpTransposeRule();

  public OdpsFilterSetOpTransposeRule() {
    super(
        operand(Filter.class,
            Convention.NONE,
            filter -> true,
            operand(SetOp.class,
                Convention.NONE,
                setOp -> true,
                any())),
        null);
  }

  public void onMatch(RelOptRuleCall call) {
    Filter filterRel = call.rel(0);
    SetOp setOp = call.rel(1);
    final RexNode condition = filterRel.getCondition();
    final RexBuilder rexBuilder = filterRel.getCluster().getRexBuilder();
    final List<RelDataTypeField> origFields = setOp.getRowType().getFieldList();
    // The new array is zero-filled, so field i of the set op maps to field i of every input.
    final int[] adjustments = new int[origFields.size()];
    final List<RelNode> newSetOpInputs = new ArrayList<>();
    for (final RelNode input : setOp.getInputs()) {
      // Ensure that all references to origFields reference the
      // corresponding field of the current input.
      final RelOptUtil.RexInputConverter converter =
          new RelOptUtil.RexInputConverter(
              rexBuilder,
              origFields,
              input.getRowType().getFieldList(),
              adjustments);
      // The converted references take their types from this input's fields, so the condition
      // type-checks against each input separately.
      final RexNode newCondition = condition.accept(converter);
      newSetOpInputs.add(
          filterRel.copy(input.getTraitSet(), input, newCondition));
    }

    // create a new setop whose children are the filters created above
    SetOp newSetOp = setOp.copy(setOp.getTraitSet(), newSetOpInputs);
    call.transformTo(newSetOp);
    // New plan is absolutely better than old plan.
    call.getPlanner().setImportance(filterRel, 0.0);
  }

}

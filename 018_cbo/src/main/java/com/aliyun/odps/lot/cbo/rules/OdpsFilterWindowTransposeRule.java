/*
 * Pushes Filter conjuncts beneath a LogicalWindow when every column they reference is a partition
 * key of every window group. Removing rows by partition key removes whole partitions, so the
 * window values of the remaining rows do not change. The condition is split into conjunctions, and
 * pushable ones are rewritten to the window input's fields. A Filter is built under a copy of the
 * window, and the other conjuncts stay in a Filter above it.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rel.logical.LogicalWindow;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * 将只引用所有窗口分组键的Filter条件下推到Window之下.
 */
public class OdpsFilterWindowTransposeRule extends OdpsRelOptRule {

  public static final OdpsFilterWindowTransposeRule INSTANCE = new OdpsFilterWindowTransposeRule();

  private OdpsFilterWindowTransposeRule() {
    super(
        operand(Filter.class,
            Convention.NONE,
            filter -> true,
            operand(LogicalWindow.class,
                any())),
        "OdpsFilterWindowTransposeRule");
  }

  public void onMatch(RelOptRuleCall call) {
    final Filter filter = call.rel(0);
    final Window window = call.rel(1);

    List<RexNode> conditions =
        RelOptUtil.conjunctions(filter.getCondition());
    final RexBuilder rexBuilder = filter.getCluster().getRexBuilder();
    final List<RelDataTypeField> origFields = window.getRowType().getFieldList();
    // Zero offsets map window field i to input field i; pushable conjuncts reference only group
    // keys, which are input columns.
    final int[] adjustments = new int[origFields.size()];

    List<RexNode> pushFilters = Lists.newArrayList();
    List<RexNode> restFilters = Lists.newArrayList();
    for (RexNode condition : conditions) {
      ImmutableBitSet rCols = RelOptUtil.InputFinder.bits(condition);

      if (canPush(window, rCols)) {
        pushFilters.add(
            condition.accept(
                new RelOptUtil.RexInputConverter(
                    rexBuilder,
                    origFields,
                    window.getInput(0).getRowType().getFieldList(),
                    adjustments)));
      } else {
        restFilters.add(condition);
      }
    }

    // If no conjunct passed canPush, the plan is left untouched.
    if (pushFilters.size() == 0) {
      // nothing to push, no transformation needed
      return;
    }

    RelNode rel = call.builder()
        .push(window.getInput())
        .filter(OdpsRelOptUtils.makePredicate(rexBuilder, pushFilters))
        .build();

    rel = window.copy(window.getTraitSet(), ImmutableList.of(rel));
    // The top Filter is added only when some conjuncts could not be pushed.
    if (!restFilters.isEmpty()) {
      rel = call.builder().push(rel).filter(OdpsRelOptUtils.makePredicate(rexBuilder, restFilters)).build();
    }

    call.transformTo(rel);
  }


  /**
   * Returns false as soon as one group's keys miss a referenced column. For example, with groups
   * keyed on {0,1} and {0}, a condition on $0 pushes and one on $1 does not. A window with no
   * groups, or a conjunct with no column references, yields true.
   */
  private boolean canPush(Window window, ImmutableBitSet rCols) {
    Iterator<Window.Group> iter = window.groups.iterator();
    while (iter.hasNext()) {
      Window.Group group = iter.next();
      ImmutableBitSet groupKeys = group.keys;

      if (!groupKeys.contains(rCols)) {
        return false;
      }
    }
    return true;
  }
}

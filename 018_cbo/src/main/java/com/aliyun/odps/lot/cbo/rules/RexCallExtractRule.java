/*
 * Computes repeated deterministic calls in a filter's condition only once. A deep visit counts
 * each call by its string form. The repeated calls are appended as columns to a project over the
 * filter's input, and the condition is rewritten to read those columns. A final project puts back
 * the input's original fields and names. The input fields keep their positions, so input
 * references in the condition still point at the right columns.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.tools.RelBuilder;

/**
 * Computes a deterministic call that a filter's condition repeats only once: the call becomes a
 * column of a project below the filter, the condition reads that column, and a project above
 * drops it again.
 */
public class RexCallExtractRule extends OdpsRelOptRule {

  public static final RexCallExtractRule INSTANCE = new RexCallExtractRule();

  private RexCallExtractRule() {
    super(operand(Filter.class, Convention.NONE, f -> true, any()),
        OdpsRelFactories.LOGICAL_BUILDER, "RexCallExtractRule");
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Filter filter = call.rel(0);
    final Map<String, Integer> counts = new LinkedHashMap<>();
    final Map<String, RexCall> calls = new LinkedHashMap<>();
    // The true flag makes the visitor descend into operands, so nested calls are counted as well
    // as the outer ones.
    filter.getCondition().accept(new RexVisitorImpl<Void>(true) {
      @Override
      public Void visitCall(RexCall c) {
        // Calls with no operands and non-deterministic calls are not counted: moving the latter
        // into a project would change how often they are evaluated.
        if (c.getOperator().isDeterministic() && !c.getOperands().isEmpty()) {
          // Example: AND(>(f($0), 1), <(f($0), 5)) counts f($0) twice and each of AND, > and <
          // once, so only f($0) is extracted.
          counts.merge(c.toString(), 1, Integer::sum);
          calls.putIfAbsent(c.toString(), c);
        }
        return super.visitCall(c);
      }
    });
    // LinkedHashMap keeps first-seen order, so the extracted columns have a stable order.
    List<RexCall> repeated = new ArrayList<>();
    for (Map.Entry<String, Integer> e : counts.entrySet()) {
      if (e.getValue() > 1) {
        repeated.add(calls.get(e.getKey()));
      }
    }
    if (repeated.isEmpty()) {
      return;
    }
    RelNode input = filter.getInput();
    int n = input.getRowType().getFieldCount();
    RelBuilder builder = call.builder();
    builder.push(input);
    List<RexNode> projects = new ArrayList<>(builder.fields());
    final Map<String, Integer> column = new LinkedHashMap<>();
    for (RexCall c : repeated) {
      // Each repeated call goes after the n input fields; f($0) above becomes column n.
      column.put(c.toString(), projects.size());
      projects.add(c);
    }
    builder.project(projects);
    final RelNode below = builder.peek();
    // The shuttle replaces the outermost call that matches, without visiting its operands. When a
    // call and a call nested in it both repeat, only the outer one is read from its column.
    RexNode condition = filter.getCondition().accept(new RexShuttle() {
      @Override
      public RexNode visitCall(RexCall c) {
        Integer i = column.get(c.toString());
        return i != null
            ? below.getCluster().getRexBuilder().makeInputRef(below, i) : super.visitCall(c);
      }
    });
    // The top project drops the extra columns and restores the input's field names, so the result
    // has the old filter's row type.
    builder.filter(condition).project(builder.fields().subList(0, n),
        input.getRowType().getFieldNames(), true);
    call.transformTo(builder.build());
  }
}

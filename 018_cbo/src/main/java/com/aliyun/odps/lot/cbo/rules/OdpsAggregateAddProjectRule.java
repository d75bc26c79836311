/*
 * Puts a Project under a logical (Convention.NONE) Aggregate so that the aggregate reads only the
 * input columns it uses. The used columns are the group-by columns, aggregate arguments and filter
 * columns, together with the trait keys of the input's trait set. If these cover every input
 * field, nothing changes. Otherwise the needed columns are projected in ascending order, an
 * old-to-new index map is built, and the aggregate calls, group set and grouping sets are
 * rewritten through it before the copied aggregate goes to the planner.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;

public class OdpsAggregateAddProjectRule extends OdpsRelOptRule {

  public static final OdpsAggregateAddProjectRule INSTANCE = new OdpsAggregateAddProjectRule();

  private OdpsAggregateAddProjectRule() {
    super(operand(Aggregate.class, Convention.NONE, any()), "OdpsAggregateAddProjectRule");
  }

  public void onMatch(RelOptRuleCall call) {
    Aggregate aggregate = (Aggregate) call.rel(0);
    RelNode input = aggregate.getInput();

    RelOptUtil.InputFinder inputFinder = new RelOptUtil.InputFinder();

    RexBuilder rexBuilder = call.builder().getRexBuilder();
    // 1. generate input ref
    for (Integer groupby : aggregate.getGroupSet()) {
      // Input refs are built only to feed them to the InputFinder, which collects their indexes
      // into a bit set.
      rexBuilder.makeInputRef(input, groupby).accept(inputFinder);
    }
    for (AggregateCall aggregateCall : aggregate.getAggCallList()) {
      for (Integer arg : aggregateCall.getArgList()) {
        rexBuilder.makeInputRef(input, arg).accept(inputFinder);
      }
      if (aggregateCall.filterArg >= 0) {
        rexBuilder.makeInputRef(input, aggregateCall.filterArg).accept(inputFinder);
      }
    }
    ImmutableBitSet projectBitSet = inputFinder.inputBitSet.build();
    // union with input trait keys
    projectBitSet = projectBitSet.union(OdpsRelOptUtils.gatherTraitKeys(input.getTraitSet()));
    int projectSize = projectBitSet.cardinality();
    // 2. if input ref size equal to input size, don't add project
    if (projectSize == input.getRowType().getFieldCount()) {
      return;
    }
    // 3. if input ref size less than input size, add project
    List<AggregateCall> newAggregateCalls = new ArrayList<>();
    List<RexNode> tempExprList = new ArrayList<>();
    List<String> tempFieldNames = new ArrayList<>();
    // Maps each old field index to its position in the projection. Only projected entries are
    // meaningful; the rest stay 0. With 5 fields and used set {1,3}, entry 1 maps to 0, entry 3
    // maps to 1, and the project has 2 fields.
    int[] fieldMapping = new int[input.getRowType().getFieldCount()];
    int nth = 0;
    for (Integer col : projectBitSet) {
      tempExprList.add(rexBuilder.makeInputRef(input, col));
      tempFieldNames.add(input.getRowType().getFieldNames().get(col));
      fieldMapping[col] = nth;
      nth++;
    }
    RelNode tempProject = call.builder()
        .push(input)
        .project(tempExprList, tempFieldNames, true)
        .build();

    for (AggregateCall aggregateCall : aggregate.getAggCallList()) {
      List<Integer> argList = new ArrayList<>();
      for (Integer arg : aggregateCall.getArgList()) {
        argList.add(fieldMapping[arg]);
      }
      newAggregateCalls.add(
          aggregateCall.copy(argList,
              aggregateCall.filterArg >= 0 ? fieldMapping[aggregateCall.filterArg] : -1));
    }

    ImmutableBitSet newGroupSet = mapGroupSet(aggregate.getGroupSet(), fieldMapping);
    List<ImmutableBitSet> newGroupingSets = new ArrayList<>();
    for (ImmutableBitSet bitSet : aggregate.getGroupSets()) {
      newGroupingSets.add(mapGroupSet(bitSet, fieldMapping));
    }
    // Group keys and calls keep their count and order, so the copied aggregate's output matches
    // the original's row type, as transformTo requires.
    Aggregate newAggregate = aggregate.copy(
        aggregate.getTraitSet(),
        tempProject,
        aggregate.indicator,
        newGroupSet,
        ImmutableList.copyOf(newGroupingSets),
        newAggregateCalls);


    call.transformTo(newAggregate);
  }


  /**
   * The map is increasing over the projected columns, so the group keys keep their relative order.
   */
  private ImmutableBitSet mapGroupSet(ImmutableBitSet groupSet, int[] fieldMapping) {
    List<Integer> tempGroupSet = new ArrayList<>();
    for (Integer groupby : groupSet) {
      tempGroupSet.add(fieldMapping[groupby]);
    }
    return ImmutableBitSet.of(tempGroupSet);
  }
}

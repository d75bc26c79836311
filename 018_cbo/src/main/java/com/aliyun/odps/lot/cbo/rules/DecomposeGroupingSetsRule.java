package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.GroupingSetsUtil;
import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Splits an aggregate with grouping sets into a UNION ALL of one plain aggregate per grouping
 * set. Each branch outputs the full row: null for the group columns its set leaves out and the
 * grouping id, whose bit i is set when the i-th group column is left out.
 */
public class DecomposeGroupingSetsRule extends OdpsRelOptRule {

  public static final DecomposeGroupingSetsRule INSTANCE = new DecomposeGroupingSetsRule();

  private DecomposeGroupingSetsRule() {
    super(operand(OdpsLogicalAggregate.class, Convention.NONE,
        OdpsLogicalAggregate::hasGroupingSets, any()),
        OdpsAggregateJoinTransposeRule.BUILDER, "DecomposeGroupingSetsRule");
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    OdpsLogicalAggregate agg = call.rel(0);
    RexBuilder rexBuilder = agg.getCluster().getRexBuilder();
    RelDataType rowType = agg.getRowType();
    // The full group set in ascending column order; position i is output column i and bit size - 1
    // - i of the grouping id.
    List<Integer> groupList = agg.getGroupSet().asList();
    RelBuilder builder = call.builder();
    for (ImmutableBitSet set : agg.getGroupSets()) {
      // Each branch groups by exactly one set and keeps every call, so its output is the set's
      // columns in ascending order, then the calls.
      RelNode branch = OdpsLogicalAggregate.create(agg.getInput(), false, set,
          ImmutableList.of(set), agg.getAggCallList());
      List<RexNode> projects = new ArrayList<>();
      long groupingId = 0;
      for (int i = 0; i < groupList.size(); i++) {
        int key = groupList.get(i);
        if (set.get(key)) {
          // indexOf gives the key's position among the set's columns, which is its column in the
          // branch output.
          projects.add(rexBuilder.makeInputRef(branch, set.indexOf(key)));
        } else {
          projects.add(rexBuilder.makeNullLiteral(rowType.getFieldList().get(i).getType()));
          // Bits count from the last group column. With groups (a, b, c) and set {a}, b adds 2 and
          // c adds 1, so the grouping id is 3.
          groupingId |= 1L << (groupList.size() - 1 - i);
        }
      }
      projects.add(rexBuilder.makeExactLiteral(BigDecimal.valueOf(groupingId),
          GroupingSetsUtil.getGroupingIdType(agg.getCluster().getTypeFactory())));
      for (int i = 0; i < agg.getAggCallList().size(); i++) {
        // Calls follow the set's columns in the branch, so call i is at set.cardinality() + i.
        projects.add(rexBuilder.makeInputRef(branch, set.cardinality() + i));
      }
      // Names come from the aggregate, and convert gives every branch the aggregate's row type, so
      // the union's inputs agree.
      builder.push(branch).project(projects, rowType.getFieldNames(), true)
          .convert(rowType, false);
    }
    // UNION ALL keeps every row each branch gives.
    call.transformTo(builder.union(true, agg.getGroupSets().size()).build());
    // The union replaces the aggregate: with this rule on, 011 reads the grouping id in its order.
    call.getPlanner().setImportance(agg, 0.0);
  }
}

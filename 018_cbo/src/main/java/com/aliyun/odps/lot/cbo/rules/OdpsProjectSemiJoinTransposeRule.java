/*
 * The rule collects the left columns that the project reads together with the semi join's left
 * keys. It projects the left input down to those columns and maps the keys to their new positions.
 * The equi condition and semi join are rebuilt from the mapped keys, and the project expressions
 * are permuted onto the narrower left row.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalOdpsSemiJoin;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexPermuteInputsShuttle;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.mapping.Mappings;

/**
 * Prunes the left input of a semi join to the columns the project above and the join keys read.
 */
public class OdpsProjectSemiJoinTransposeRule extends OdpsRelOptRule {

  public static final OdpsProjectSemiJoinTransposeRule INSTANCE =
      new OdpsProjectSemiJoinTransposeRule();

  private OdpsProjectSemiJoinTransposeRule() {
    // Only equi conditions are accepted, because the new condition is rebuilt from the key lists
    // alone; any other part of the condition would be lost.
    super(operand(Project.class, Convention.NONE, p -> true,
        operand(LogicalOdpsSemiJoin.class, Convention.NONE, j -> j.analyzeCondition().isEqui(),
            any())),
        OdpsRelFactories.LOGICAL_BUILDER, "OdpsProjectSemiJoinTransposeRule");
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Project project = call.rel(0);
    LogicalOdpsSemiJoin semiJoin = call.rel(1);
    RelNode left = semiJoin.getLeft();
    int nLeft = left.getRowType().getFieldCount();
    // Indexes of the semi join's output that the project reads; that output is the left row.
    ImmutableBitSet used = RelOptUtil.InputFinder.bits(project.getProjects(), null)
        .union(ImmutableBitSet.of(semiJoin.getLeftKeys()));
    // All left columns are used, so there is nothing to prune; this also keeps the rule from
    // firing again on its own output.
    if (used.cardinality() == nLeft) {
      return;
    }
    // Example: with 5 left columns and used {1, 3}, column 1 maps to 0 and column 3 maps to 1; the
    // others have no target.
    Mappings.TargetMapping mapping = Mappings.target(i -> used.get(i) ? used.indexOf(i) : null, nLeft, used.cardinality());
    RelBuilder builder = call.builder();
    // Used columns are kept in ascending order, so column k lands at used.indexOf(k).
    RelNode newLeft = builder.push(left).project(builder.fields(used.asList())).build();
    List<Integer> leftKeys = new ArrayList<>();
    for (int key : semiJoin.getLeftKeys()) {
      // Example: left key 3 becomes 1 with used {1, 3}.
      leftKeys.add(used.indexOf(key));
    }
    RexNode condition = RelOptUtil.createEquiJoinCondition(newLeft, leftKeys,
        semiJoin.getRight(), semiJoin.getRightKeys(), semiJoin.getCluster().getRexBuilder());
    // The right input, its keys and the semi join type are kept as they are.
    RelNode newSemiJoin = LogicalOdpsSemiJoin.create(newLeft, semiJoin.getRight(), condition,
        ImmutableIntList.copyOf(leftKeys), semiJoin.getRightKeys(), semiJoin.getSemiJoinType());
    List<RexNode> projects =
        RexPermuteInputsShuttle.of(mapping).apply(project.getProjects());
    // Force keeps the project even when it is an identity, so the output keeps the original field
    // names.
    call.transformTo(builder.push(newSemiJoin)
        .project(projects, project.getRowType().getFieldNames(), true).build());
  }
}

/*
 * Swaps an equi semi join with the project under its left side. This works only when each left key
 * points at a project expression that is a bare input reference. The keys are rewritten to the
 * project's input fields, the semi join is rebuilt over that input, and the original project is
 * copied on top. Because the semi join keeps only its left fields, the project sees the same input
 * row type as before.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.logical.LogicalOdpsSemiJoin;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableIntList;

/**
 * Moves a semi join below the project on its left input when every left key is a plain column
 * of that project: the join then filters the project's input and the project goes on top.
 */
public class OdpsSemiJoinProjectTransposeRule extends OdpsRelOptRule {

  public static final OdpsSemiJoinProjectTransposeRule INSTANCE =
      new OdpsSemiJoinProjectTransposeRule();

  private OdpsSemiJoinProjectTransposeRule() {
    super(operand(LogicalOdpsSemiJoin.class, Convention.NONE,
        j -> j.analyzeCondition().isEqui(),
        some(operand(Project.class, Convention.NONE, any()))),
        "OdpsSemiJoinProjectTransposeRule");
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    LogicalOdpsSemiJoin semiJoin = call.rel(0);
    Project project = call.rel(1);
    List<Integer> newLeftKeys = new ArrayList<>();
    // Example: projects [$2, +($0, 1)]. Key 0 reads $2 and becomes 2. Key 1 reads a computed
    // value, which has no input column to join on, so the rule gives up.
    for (int key : semiJoin.getLeftKeys()) {
      RexNode e = project.getProjects().get(key);
      if (!(e instanceof RexInputRef)) {
        return;
      }
      newLeftKeys.add(((RexInputRef) e).getIndex());
    }
    RelNode input = project.getInput();
    // The equality condition is recreated with the new key indexes against the project's input.
    RexNode condition = RelOptUtil.createEquiJoinCondition(input, newLeftKeys,
        semiJoin.getRight(), semiJoin.getRightKeys(), semiJoin.getCluster().getRexBuilder());
    RelNode newSemiJoin = LogicalOdpsSemiJoin.create(input, semiJoin.getRight(), condition,
        ImmutableIntList.copyOf(newLeftKeys), semiJoin.getRightKeys(), semiJoin.getSemiJoinType());
    // The project's expressions and row type are reused unchanged, since its new input has the
    // same fields as its old one.
    call.transformTo(project.copy(project.getTraitSet(), newSemiJoin, project.getProjects(),
        project.getRowType()));
  }
}

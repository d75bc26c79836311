/*
 * Specializes Calcite's JoinProjectTransposeRule to OdpsLogicalJoin and LogicalMapJoin over
 * OdpsLogicalProject children, building new nodes with OdpsRelFactories.LOGICAL_BUILDER. The three
 * instances cover a project on both sides, on the left, or on the right. matches vetoes any firing
 * in which a matched project holds an expression that is a function call after peeling casts. As a
 * result, only projects made of input references, literals and casts of them are pulled above the
 * join.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalMapJoin;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalJoin;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalProject;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptRuleOperand;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.rules.JoinProjectTransposeRule;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;

/**
 * 使用OdpsRelFactories.LOGICAL_BUILDER构造新节点的JoinProjectTransposeRule.
 */
public class OdpsJoinProjectTransposeRule extends JoinProjectTransposeRule {

  private OdpsJoinProjectTransposeRule(RelOptRuleOperand operand, String description) {
    // The false argument is includeOuter, so the parent rule does not transpose projects across
    // outer joins.
    super(operand, description, false, OdpsRelFactories.LOGICAL_BUILDER);
  }

  private static boolean supports(RelNode join) {
    return join instanceof OdpsLogicalJoin || join instanceof LogicalMapJoin;
  }

  public static final OdpsJoinProjectTransposeRule BOTH_PROJECT =
      new OdpsJoinProjectTransposeRule(
          operand(Join.class,
              Convention.NONE,
              OdpsJoinProjectTransposeRule::supports,
              operand(OdpsLogicalProject.class, any()),
              operand(OdpsLogicalProject.class, any())),
          "JoinProjectTransposeRule(Project-Project)");

  /**
   * some(...) constrains only the first child, so this instance matches a project on the left
   * input.
   */
  public static final OdpsJoinProjectTransposeRule LEFT_PROJECT =
      new OdpsJoinProjectTransposeRule(
          operand(Join.class,
              Convention.NONE,
              OdpsJoinProjectTransposeRule::supports,
              some(
                  operand(OdpsLogicalProject.class, any()))),
          "JoinProjectTransposeRule(Project-Other)");

  public static final OdpsJoinProjectTransposeRule RIGHT_PROJECT =
      new OdpsJoinProjectTransposeRule(
          operand(Join.class,
              Convention.NONE,
              OdpsJoinProjectTransposeRule::supports,
              operand(RelNode.class, any()),
              operand(OdpsLogicalProject.class, any())),
          "JoinProjectTransposeRule(Other-Project)");

  /**
   * Peels casts through their first operand and reports whether a call remains. CAST(CAST($0))
   * gives false, while CAST($0 + 1) gives true.
   */
  private boolean isNonCastCall(RexNode rexNode) {
    if (rexNode instanceof RexCall) {
      if (OdpsRelOptUtils.isCastRexCall(rexNode) || rexNode.isA(SqlKind.CAST)) {
        return isNonCastCall(((RexCall) rexNode).getOperands().get(0));
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  @Override
  public boolean matches(RelOptRuleCall call) {
    // Every matched rel is checked, so in RIGHT_PROJECT a left child that happens to be an
    // OdpsLogicalProject is checked as well.
    for (RelNode r : call.getRelList()) {
      if (r instanceof OdpsLogicalProject) {
        //投影中含有非Cast的调用时不匹配
        for (RexNode p : ((OdpsLogicalProject) r).getProjects()) {
          if (isNonCastCall(p)) {
            return false;
          }
        }
      }
    }
    return true;
  }
}

/*
 * Applies Calcite's LoptOptimizeJoinRule join reordering only to multi-joins whose every join type
 * is INNER, using the logical builder from OdpsRelFactories.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.rules.LoptOptimizeJoinRule;
import org.apache.calcite.rel.rules.MultiJoin;
import org.apache.calcite.tools.RelBuilderFactory;

public class OdpsLoptOptimizeJoinRule extends LoptOptimizeJoinRule {

  public static final OdpsLoptOptimizeJoinRule INSTANCE = new OdpsLoptOptimizeJoinRule(OdpsRelFactories.LOGICAL_BUILDER);

  public OdpsLoptOptimizeJoinRule(RelBuilderFactory relBuilderFactory) {
    super(relBuilderFactory);
  }

  @Override
  public boolean matches(RelOptRuleCall call) {
    MultiJoin multiJoinRel = call.rel(0);

    // A single LEFT, RIGHT, FULL or other non-inner input disables the rule for the whole
    // multi-join.
    for (JoinRelType joinType : multiJoinRel.getJoinTypes()) {
      if (joinType != JoinRelType.INNER) {
        return false;
      }
    }

    // This is also checked separately, because the full-outer flag is read apart from the
    // per-input join types.
    if (multiJoinRel.isFullOuterJoin()) {
      return false;
    }

    return true;
  }
}

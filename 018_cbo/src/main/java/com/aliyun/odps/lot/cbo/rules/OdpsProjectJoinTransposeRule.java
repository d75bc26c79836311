/*
 * Narrows both inputs of a join to the columns it still needs. Those are the columns read by the
 * project above it and by the join condition, plus the trait keys of the project and the join. The
 * join is copied over projected inputs, and its condition and traits, and the project's
 * expressions and traits, are renumbered through one mapping. The top project keeps its original
 * row type. SemiJoin and UserDefinedJoin nodes are excluded.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.core.UserDefinedJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;

import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.SemiJoin;
import org.apache.calcite.rel.rules.ProjectJoinTransposeRule;
import org.apache.calcite.rel.rules.PushProjector;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexPermuteInputsShuttle;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.mapping.Mapping;
import org.apache.calcite.util.mapping.Mappings;

/**
 * Prunes join input columns not referenced by the project, the join condition or the traits.
 */
public class OdpsProjectJoinTransposeRule extends ProjectJoinTransposeRule {

  public static final OdpsProjectJoinTransposeRule INSTANCE = new OdpsProjectJoinTransposeRule();

  private OdpsProjectJoinTransposeRule() {
    // Reuses the Calcite rule's operands with no preserved expressions and the ODPS logical
    // builder, while onMatch below replaces its transformation.
    super(PushProjector.ExprCondition.FALSE, OdpsRelFactories.LOGICAL_BUILDER);
  }

  @Override
  public boolean matches(RelOptRuleCall call) {
    RelNode join = call.rel(1);
    return !(join instanceof SemiJoin) && !(join instanceof UserDefinedJoin);
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Project origProj = call.rel(0);
    Join origJoin = call.rel(1);

    // Trait keys are included so that distribution or collation columns on the project or the join
    // survive pruning even if no expression reads them.
    ImmutableBitSet refers = RelOptUtil.InputFinder.bits(origProj.getProjects(), origJoin.getCondition())
        .union(OdpsRelOptUtils.gatherTraitKeys(origProj.getTraitSet()))
        .union(OdpsRelOptUtils.gatherTraitKeys(origJoin.getTraitSet()));
    // When every join output field is still needed, narrowing would change nothing.
    if (refers.cardinality() == origJoin.getRowType().getFieldCount()) {
      return;
    }

    RelBuilder relBuilder = call.builder();

    RelNode left = origJoin.getLeft();
    // The left side's needed columns are the bits below the left field count, kept in their
    // original order.
    ImmutableBitSet newLeftRefers = refers.intersect(ImmutableBitSet.range(0, left.getRowType().getFieldCount()));
    RelNode newLeft = left;
    if (newLeftRefers.cardinality() < left.getRowType().getFieldCount()) {
      newLeft = relBuilder.push(left).project(relBuilder.fields(newLeftRefers.toList())).build();
    } else if (newLeftRefers.cardinality() > left.getRowType().getFieldCount()) {
      throw new RuntimeException("New references are more than the original references.");
    }

    RelNode right = origJoin.getRight();
    ImmutableBitSet newRightRefers = refers.intersect(
        ImmutableBitSet.range(left.getRowType().getFieldCount(), origJoin.getRowType().getFieldCount())
    ).shift(-left.getRowType().getFieldCount());
    RelNode newRight = right;
    if (newRightRefers.cardinality() < right.getRowType().getFieldCount()) {
      newRight = relBuilder.push(right).project(relBuilder.fields(newRightRefers.toList())).build();
    } else if (newRightRefers.cardinality() > right.getRowType().getFieldCount()) {
      throw new RuntimeException("New references are more than the original references.");
    }

    // Each referenced join field maps to its position in refers. In the example 0 goes to 0, 2 to
    // 1 and 4 to 2, which matches the field order of the new join, the kept left columns followed
    // by the kept right columns.
    Mapping mapping = Mappings.target(
        refers.toList(),
        origJoin.getLeft().getRowType().getFieldCount() + origJoin.getRight().getRowType().getFieldCount()
    );

    RexVisitor<RexNode> visitor = RexPermuteInputsShuttle.of(mapping);
    // The copied join keeps the join type and semi-join flag, with its condition and traits
    // renumbered onto the narrowed inputs.
    RelNode join = origJoin.copy(
        RelTraitSetUtil.apply(origJoin.getTraitSet(), mapping),
        OdpsRexUtil.apply(visitor, origJoin.getCondition()),
        newLeft,
        newRight,
        origJoin.getJoinType(),
        origJoin.isSemiJoinDone()
    );

    // The project keeps its original row type, so its replacement produces the same output as the
    // matched project.
    RelNode proj = origProj.copy(
        RelTraitSetUtil.apply(origProj.getTraitSet(), mapping),
        join,
        origProj.getProjects().stream().map(p -> OdpsRexUtil.apply(visitor, p)).collect(Collectors.toList()),
        origProj.getRowType()
    );
    call.transformTo(proj);
  }
}

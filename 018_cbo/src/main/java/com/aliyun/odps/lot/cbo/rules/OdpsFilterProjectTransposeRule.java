/*
 * Pushes the pushable part of a Filter's condition beneath the Project it sits on, rewriting field
 * references through the project's expressions, and keeps any remainder as a Filter above the
 * rebuilt Project. PREDICATE gates the match on the project's expressions or, failing that, on the
 * traits of the nodes under it. onMatch splits the condition with
 * OdpsRelOptUtils.extractInterestedPred, moves the pushable half with RelOptUtil.pushPastProject,
 * tidies it with normalize, and registers the new tree with the planner as equivalent to the
 * original Filter.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.hint.SelectivityDeduceUtils;
import com.aliyun.odps.lot.cbo.rel.OdpsFilter;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.utils.Feature;
import com.google.common.base.Predicate;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.Pair;

/**
 * 将Filter下推到Project之下; 无法下推的条件保留在Project之上.
 */
public class OdpsFilterProjectTransposeRule extends OdpsRelOptRule {

  /**
   * Accepts a project outright when every expression passes onlyBuiltinOrDeterministicFunction;
   * otherwise it compares the collation and distribution of the project's input with those of that
   * input's first input.
   */
  private static final Predicate<Project> PREDICATE = proj -> {

    boolean onlyBuiltinOrDeterministic =
        proj.getProjects().stream().allMatch(OdpsRelOptUtils::onlyBuiltinOrDeterministicFunction);
    if (onlyBuiltinOrDeterministic) {
      return true;
    }

    RelNode input = proj.getInput();
    // Under the Volcano planner the input is a RelSubset, so its first registered rel stands in
    // for it; an empty subset is left as is.
    if (input instanceof RelSubset && ((RelSubset) input).getRelList().size() > 0) {
      input = ((RelSubset) input).getRelList().get(0);
    }

    // 否则要求输入的输入的collation和distribution满足输入的trait
    if (input.getInputs() != null && !input.getInputs().isEmpty()) {
      RelNode input02 = input.getInput(0);
      RelTrait collation = input.getTraitSet().getTrait(RelCollationTraitDef.INSTANCE);
      RelTrait distribution = input.getTraitSet().getTrait(RelDistributionTraitDef.INSTANCE);
      // Only collation and distribution go into the fresh trait sets, so satisfies compares just
      // these two traits and ignores convention.
      RelTraitSet coldist = RelTraitSet.createEmpty().plus(collation).plus(distribution);
      RelTrait collation2 = input02.getTraitSet().getTrait(RelCollationTraitDef.INSTANCE);
      RelTrait distribution2 = input02.getTraitSet().getTrait(RelDistributionTraitDef.INSTANCE);
      RelTraitSet coldist2 = RelTraitSet.createEmpty().plus(collation2).plus(distribution2);
      return coldist2.satisfies(coldist);
    } else {
      // An input with no inputs of its own has nothing to compare against and qualifies.
      return true;
    }
  };
  public static final OdpsFilterProjectTransposeRule INSTANCE = new OdpsFilterProjectTransposeRule();

  public OdpsFilterProjectTransposeRule() {
    super(
        operand(Filter.class,
            Convention.NONE,
            filter -> true,
            operand(Project.class,
                Convention.NONE,
                PREDICATE,
                any())),
        "OdpsFilterProjectTransposeRule");
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    //原始的Filter
    Filter filter = call.rel(0);
    Project project = call.rel(1);
    if (RexOver.containsOver(project.getProjects(), null)) {
      // filterWindowTransposeRule will handle these
      return;
    }

    if (RexUtil.containsCorrelation(filter.getCondition())) {
      // we can't handle Correlation at this time
      return;
    }

    //Filter条件表达式
    RexNode originalCondition = filter.getCondition();
    RexNode canPushPred;
    RexNode cannotPushPred;
    Pair<RexNode, RexNode> pair = null;
    // The checker decides which conjuncts count as pushable: deterministic ones once
    // Feature.ODPS_47043 is resolved, otherwise a RefNoRexCallOfProjectChecker built from this
    // project.
    if (Feature.ODPS_47043.isResolved()) {
      pair = OdpsRelOptUtils.extractInterestedPred(filter.getCluster(),
          originalCondition,
          OdpsRelOptUtils.DETERMINISTIC_FUNCTION_CHECKER);
    } else {
      pair = OdpsRelOptUtils.extractInterestedPred(filter.getCluster(),
          originalCondition,
          new OdpsRelOptUtils.RefNoRexCallOfProjectChecker(project));
    }

    // The key holds the pushable conjuncts and the value holds the rest; either may be null.
    canPushPred = pair.getKey();
    cannotPushPred = pair.getValue();
    // There are three outcomes: nothing pushable leaves the plan unchanged, a partial split gives
    // Filter-Project-Filter, and a full split gives Project over Filter.
    if (cannotPushPred != null || canPushPred == null) {
      if (canPushPred == null) {
        return;
      } else {
        // Field references are replaced by the project's expressions, so if the project outputs $0
        // = $1 + 1, the condition $0 > 5 becomes $1 + 1 > 5 over the project's input.
        RexNode pushedPred = RelOptUtil.pushPastProject(canPushPred, project);
        pushedPred = normalize(pushedPred, filter.getCluster());
        RelBuilder builder = call.builder();
        RelNode bottomFilterRel = builder
            .push(project.getInput())
            .filter(pushedPred)
            .build();
        builder = call.builder();
        RelNode newProjRel = builder
            .push(bottomFilterRel)
            .project(project.getProjects(), project.getRowType().getFieldNames(), true)
            .build();
        builder = call.builder();
        RelNode topFilterRel = builder
            .push(newProjRel)
            .filter(cannotPushPred)
            .build();
        call.transformTo(topFilterRel);
      }
    } else {
      RexNode pushedPred = RelOptUtil.pushPastProject(canPushPred, project);
      pushedPred = normalize(pushedPred, filter.getCluster());
      RelBuilder builder = call.builder();
      RelNode bottomFilterRel = builder
          .push(project.getInput())
          .filter(pushedPred)
          .build();

      // Only the full-push branch carries the original filter's selectivity onto the bottom
      // filter, because here the whole condition moved there.
      bottomFilterRel = SelectivityDeduceUtils.applySelectivity(bottomFilterRel, ((OdpsFilter)filter).getSelectivity());

      builder = call.builder();
      RelNode newProjRel = builder
          .push(bottomFilterRel)
          .project(project.getProjects(), project.getRowType().getFieldNames(), true)
          .build();
      call.transformTo(newProjRel);
    }
  }

  /**
   * Flattens the condition deeply, then drops a top-level cast that changes only nullability; a
   * nested cast of that kind is left in place.
   */
  private RexNode normalize(RexNode condition, RelOptCluster cluster) {
    //先深度展开条件
    RexNode newCondition = OdpsRelOptUtils.deepFlatten(condition);
    //判断是否只是的Nullability变化 // CAST(?0.b):DECIMAL(10, 0) NOT NULL
    RelDataTypeFactory typeFactory = cluster.getTypeFactory();
    if (RexUtil.isNullabilityCast(typeFactory, newCondition)) {
      //提取出来原始的表达式, 丢掉这多余的Cast
      newCondition = ((RexCall) newCondition).getOperands().get(0);
    }
    return newCondition;
  }
}

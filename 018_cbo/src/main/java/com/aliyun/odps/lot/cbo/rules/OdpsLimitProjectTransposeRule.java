/*
 * Moves a limit below a projection so that computed deterministic expressions run only on the
 * limited rows, and only for limits not above the configured pushdown threshold. preProcess
 * classifies the projected expressions. If none is a computed deterministic expression, nothing
 * happens. If every computed one is deterministic, the whole project is swapped with the sort;
 * otherwise SplitProjector splits the project and the sort goes directly under the returned top
 * project.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.utils.SplitProjector;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nullable;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.Pair;

/**
 * 将LimitSort推到计算表达式下方
 */
public class OdpsLimitProjectTransposeRule extends OdpsRelOptRule {

  public static final OdpsLimitProjectTransposeRule INSTANCE =
      new OdpsLimitProjectTransposeRule();


  public OdpsLimitProjectTransposeRule() {
    super(operandJ(
        Sort.class,
        Convention.NONE,
        OdpsRelOptUtils::isLimit,
        operand(Project.class, Convention.NONE, any())
    ));
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Sort sort = (Sort) call.rel(0);
    Project project = (Project) call.rel(1);
    OptimizerConfig config = OdpsRelContext.getInstance(sort.getCluster()).getConfig();
    long limit = (Long) OdpsRelOptUtils.getLiteralPrimitive((RexLiteral)sort.fetch);
    if (limit > config.getOdpsOptimizerLimitPushdownThreshold()) {
      return;
    }

    Pair<Boolean, Boolean> preResult = preProcess(project);
    Boolean needContinue = preResult.left;
    Boolean needSplitProject = preResult.right;

    if (!needContinue) {
      return;
    }

    //no need to split
    if (!needSplitProject) {
      // The sort is re-parented onto the project's input and the project is copied on top, so the
      // project now works on at most limit rows.
      Sort newSort = sort.copy(sort.getTraitSet(), ImmutableList.of(project.getInput()));
      Project newProject = (Project) project.copy(sort.getTraitSet(), ImmutableList.of(newSort));
      call.transformTo(newProject);
      return;
    }

    // need to split project
    Project topProject = new SplitProjector(
        project,
        new Function<RexNode, Boolean>() {
          // Split predicate: true for computed, deterministic expressions, the same test
          // preProcess uses to set hasDetermine.
          @Override
          @Nullable
          public Boolean apply(@Nullable RexNode exp) {
            return !RexUtil.isReferenceOrAccess(exp, true) && OdpsRelOptUtils
                .isDeterministic(exp);
          }
        },
        call.builder()
    ).split();
    Sort newSort = sort.copy(sort.getTraitSet(), ImmutableList.of(topProject.getInput()));
    Project newProject = (Project) topProject.copy(sort.getTraitSet(), ImmutableList.of(newSort));
    call.transformTo(newProject);
  }

  /**
   * Returns the pair (needContinue, needSplitProject). Plain field references and accesses,
   * including casts of them, count as neither kind, and scanning stops once both kinds are seen.
   * An empty or reference-only list gives (false, false). Only deterministic computed expressions
   * give (true, false), and a mix with any non-deterministic one gives (true, true).
   */
  protected Pair<Boolean, Boolean> preProcess(Project project) {
    boolean hasDetermine = false;
    boolean hasNonDetermine = false;
    for (RexNode express : project.getProjects()) {
      if (hasDetermine && hasNonDetermine) {
        break;
      }
      if (!RexUtil.isReferenceOrAccess(express, true)) {
        if (OdpsRelOptUtils.isDeterministic(express)) {
          hasDetermine = true;
          continue;
        }
        hasNonDetermine = true;
      }
    }
    if (!hasDetermine) {
      return Pair.of(false, false);
    }

    if (!hasNonDetermine) {
      return Pair.of(true, false);
    }
    return Pair.of(true, true);
  }

}

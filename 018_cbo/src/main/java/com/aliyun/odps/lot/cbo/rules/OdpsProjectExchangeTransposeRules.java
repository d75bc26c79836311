/*
 * Two planner rules push a projection below an Exchange or a Sort in the NONE convention, so that
 * fewer columns, or already computed ones, pass through the shuffle or sort. Each call builds a
 * PushProjector from the project and the node under it. matches uses it only to check that there
 * is something to push. onMatch rebuilds the tree as a top project over a copy of the Sort,
 * SortExchange or Exchange whose input is a new bottom project. The distribution and collation
 * keys of that copy are renumbered through the projector's adjustments so they point at the
 * narrowed columns.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.SortExchange;
import org.apache.calcite.rel.rules.PushProjector;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;

public class OdpsProjectExchangeTransposeRules {

  public static final RelOptRule EXCHANGE = new OdpsProjectExchangeTransposeRule(
      Exchange.class, "ProjectExchangeTransposeRule");

  public static final RelOptRule SORT = new OdpsProjectExchangeTransposeRule(
      Sort.class, "ProjectSortTransposeRule");

  static class OdpsProjectExchangeTransposeRule extends OdpsRelOptRule {

    private OdpsProjectExchangeTransposeRule(Class<? extends RelNode> clz, String desc) {
      super(
          operand(Project.class, Convention.NONE, rel -> true,
              operand(clz, Convention.NONE, any())
          ), desc);
    }

    /**
     * Builds the projector that both matches and onMatch use, so both see the same decision; trait
     * keys the project does not keep are appended to it so the bottom projection still carries the
     * columns the exchange or sort is keyed on.
     */
    private PushProjector getPushProjector(Project project, RelNode over, RelBuilder builder) {
      // Distribution and collation keys of the input that the project does not keep as plain refs
      ImmutableBitSet.Builder ib = ImmutableBitSet.builder();
      ((RelDistribution) over.getTraitSet().getTrait(RelDistributionTraitDef.INSTANCE))
          .getKeys().forEach(ib::set);
      ((RelCollation) over.getTraitSet().getTrait(RelCollationTraitDef.INSTANCE))
          .getFieldCollations().forEach((collation) -> {
        ib.set(collation.getFieldIndex());
      });

      // For each input index, counts how many project expressions refer to it; InputFinder.bits is
      // a set, so an expression using $1 twice adds one.
      Map<Integer, Integer> referenceCount = Maps.newHashMap();
      for (RexNode expr : project.getProjects()) {
        if (expr instanceof RexInputRef) {
          // A key kept as a plain column ref already reaches the output, so it needs no extra ref.
          ib.clear(((RexInputRef) expr).getIndex());
        }
        for (Integer i : RelOptUtil.InputFinder.bits(expr)) {
          referenceCount.compute(i, (key, old) -> old == null ? 1 : old + 1);
        }
      }
      ImmutableBitSet extendedFields = ib.build();
      // Example: input distributed on $2 and project [$0, $1 + $3]; bit 2 stays set, so the
      // project becomes [$0, $1 + $3, $2] with the input field's name appended.
      if (!extendedFields.isEmpty()) {
        RexBuilder rexBuilder = builder.getRexBuilder();
        List<RexNode> projects = Lists.newArrayList();
        List<String> names = Lists.newArrayList();
        projects.addAll(project.getProjects());
        names.addAll(project.getRowType().getFieldNames());
        for (Integer f : extendedFields) {
          projects.add(rexBuilder.makeInputRef(over, f));
          names.add(over.getRowType().getFieldNames().get(f));
        }
        project = (Project) OdpsRelOptUtils.createProject(over, projects, names, false);
      }

      return new PushProjector(
          project, null, over,
          expr -> {
            // Expressions are pushed below the exchange only when deterministic and when they read
            // some field that no other project expression reads and that is not an appended key,
            // so pushing them narrows the row instead of duplicating work.
            if (!RexUtil.isDeterministic(expr)) {
              return false;
            }
            for (Integer index : RelOptUtil.InputFinder.bits(expr)) {
              if (referenceCount.get(index) == 1 && !extendedFields.get(index)) {
                return true;
              }
            }
            return false;
          },
          builder
      );
    }

    @Override
    public boolean matches(RelOptRuleCall call) {
      Project project = call.rel(0);
      RelNode exchange = call.rel(1);
      // locateAllRefs returning true means nothing would be pruned or pushed, so the rule does not
      // fire.
      return !getPushProjector(project, exchange, call.builder()).locateAllRefs();
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
      Project project = call.rel(0);
      RelNode exchange = call.rel(1);
      RelNode input = exchange.getInput(0);
      RelBuilder builder = call.builder();

      PushProjector pushProject = getPushProjector(project, exchange, call.builder());
      boolean done = pushProject.locateAllRefs();
      assert (!done) : "No more push needed";
      // adjustments[i] is the shift from original input index i to its position in the bottom
      // project, e.g. keeping fields 1 and 3 of 4 gives adjustments[1] = -1 and adjustments[3] =
      // -2.
      int[] adjustments = pushProject.getAdjustments();
      RelNode bottomProject = pushProject.createProjectRefsAndExprs(input, true, false);

      // Maps each old input index i to i + adjustments[i] (1 to 0 and 3 to 1 in the example), so
      // the trait keys follow the columns into the bottom project.
      org.apache.calcite.util.mapping.Mappings.TargetMapping mapping =
          org.apache.calcite.util.mapping.Mappings.target(
              i -> i + adjustments[i],
              adjustments.length,
              adjustments.length
      );
      org.apache.calcite.plan.RelTraitSet newTraits =
          com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil.apply(exchange.getTraitSet(), mapping);
      RelCollation newCollation =
          (RelCollation) newTraits.getTrait(RelCollationTraitDef.INSTANCE);
      RelDistribution newDist =
          (RelDistribution) newTraits.getTrait(RelDistributionTraitDef.INSTANCE);

      RelNode newOver;
      // SortExchange is tested before Exchange because it is an Exchange itself and must also keep
      // its collation.
      if (exchange instanceof Sort) {
        newOver = ((Sort) exchange).copy(newTraits, bottomProject, newCollation);
      } else if (exchange instanceof SortExchange) {
        newOver = ((SortExchange) exchange).copy(newTraits, bottomProject, newDist, newCollation);
      } else if (exchange instanceof Exchange) {
        newOver = ((Exchange) exchange).copy(newTraits, bottomProject, newDist);
      } else {
        throw new UnsupportedOperationException();
      }

      List<Pair<RexNode, String>> projects = Lists.newArrayList();
      // The top project is rebuilt from the original project's named expressions, so its output
      // row stays the same as before the push.
      for (Pair<RexNode, String> pr : project.getNamedProjects()) {
        projects.add(Pair.of(
            pushProject.convertRefsAndExprs(
                pr.left, newOver.getRowType().getFieldList(), adjustments
            ),
            pr.right
        ));
      }

      RelNode topProject = RelOptUtil.createProject(
          newOver, Pair.left(projects), Pair.right(projects), false, builder
      );
      call.transformTo(topProject);
    }
  }

}

/*
 * Pushes the conditions of the Filters above a shared Spool down into the Spool's input. The rule
 * applies only when every parent of the Spool is a Filter. It ORs together the deterministic
 * conjuncts of each parent and simplifies the result. It then places one new Filter between the
 * Spool and its input. The parent Filters are not changed, so each one still applies its own full
 * condition to the narrowed rows.
 */
package com.aliyun.odps.lot.cbo.rules.spool;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.core.Spool;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.plan.CommonRelSubExprRule;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptPredicateList;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.OdpsRexSimplify;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexSimplify;
import org.apache.calcite.rex.RexUtil;

public class FilterSpoolTransposeRule extends CommonRelSubExprRule {
    public static final RelOptRule INSTANCE =
            new FilterSpoolTransposeRule();

    protected FilterSpoolTransposeRule() {
        super(operand(Spool.class, Convention.NONE, any()));
    }

    /**
     * A null parent list, or any parent that is not a Filter, stops the rule, because a non-Filter
     * parent may still need every row of the Spool.
     */
    @Override
    public boolean matches(RelOptRuleCall call) {
        List<RelNode> parents = call.getParents();
        return parents != null && parents.stream().allMatch(n -> n instanceof Filter);
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        Spool spool = (Spool) call.rel(0);
        RexBuilder rexBuilder = spool.getCluster().getRexBuilder();
        List<RelNode> parents = call.getParents();
        List<RexNode> conditions = parents.stream().map(n -> {
            assert n instanceof Filter;
            Filter filter = (Filter) n;
            RexNode condition = filter.getCondition();
            // Non-deterministic conjuncts are dropped, which can only widen a parent's condition,
            // so the pushed filter never removes a row that parent keeps; if all are dropped, the
            // conjunction becomes TRUE.
            List<RexNode> conjunctions = RelOptUtil.conjunctions(condition).stream()
                    .filter(RexUtil::isDeterministic).collect(Collectors.toList());
            return RexUtil.composeConjunction(rexBuilder, conjunctions, false);
        }).collect(Collectors.toList());
        RexSimplify simplifier = new OdpsRexSimplify(rexBuilder,
                RelOptPredicateList.EMPTY, true, spool.getCluster().getPlanner().getExecutor());
        // The disjunction keeps a row any parent wants, e.g. parents x > 5 and x < 2 give x > 5 OR
        // x < 2; one TRUE branch turns the whole condition TRUE, which the next check catches.
        RexNode condition = simplifier.simplify(RexUtil.composeDisjunction(rexBuilder, conditions, true));
        if (condition.isAlwaysTrue()) {
            return;
        }
        RelMetadataQuery mq = RelMetadataQuery.instance();
        RelOptPredicateList predicate = mq.getPulledUpPredicates(spool.getInput());
        // If each conjunct already equals a predicate pulled up from the input, the new filter
        // would remove no rows, so nothing is added.
        if (RelOptUtil.conjunctions(condition).stream().allMatch(c -> predicate.pulledUpPredicates.stream()
                .anyMatch(p -> RexUtil.eq(c, p)))) {
            return;
        }
        RelFactories.FilterFactory factory = OdpsRelFactories.ODPS_LOGICAL_FILTER_FACTORY;
        RelNode filter = factory.createFilter(spool.getInput(), condition);
        // The copy keeps the Spool's traits and only replaces its input with the filtered one.
        RelNode newSpool = spool.copy(spool.getTraitSet(), ImmutableList.of(filter));
        call.transformTo(newSpool);
    }
}

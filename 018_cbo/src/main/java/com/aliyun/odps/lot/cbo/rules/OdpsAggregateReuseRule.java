/*
 * Rewrites an aggregate whose call list repeats an identical aggregate call so that each distinct
 * call is computed once, with a projection on top that restores the original columns. The operand
 * predicate admits only aggregates with two or more calls. matches confirms a repeat by equality.
 * onMatch builds the deduplicated aggregate over the same input and group sets, and createProject
 * maps every original call onto the column of its first occurrence.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalAggregate;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.apache.calcite.tools.RelBuilder;

public class OdpsAggregateReuseRule extends OdpsRelOptRule {

    /**
     * A repeat needs at least two calls, so single-call aggregates are filtered out before matches
     * runs.
     */
    private static final Predicate<OdpsLogicalAggregate> PREDICATE =
        aggregate ->
            aggregate.getAggCallList().size() > 1;

    public static final OdpsAggregateReuseRule INSTANCE = new OdpsAggregateReuseRule();

    public OdpsAggregateReuseRule() {
        super(
            operand(OdpsLogicalAggregate.class, null, PREDICATE,
                any()
            ),
            "OdpsAggregateReuseRule");
    }

    @Override
    public boolean matches(RelOptRuleCall call) {
        Aggregate input = call.rel(0);

        // Repeats are detected through AggregateCall equality, so calls differing in arguments,
        // distinctness, filter or type are kept apart.
        Set<AggregateCall> aggCallSet = Sets.newHashSet();
        List<AggregateCall> aggCalls = input.getAggCallList();
        for (AggregateCall aggCall : aggCalls) {
            if (!aggCallSet.contains(aggCall)) {
                aggCallSet.add(aggCall);
            } else {
                // One repeat is enough to make the rewrite worthwhile, so the scan stops early.
                return true;
            }
        }
        return false;
    }

    public void onMatch(RelOptRuleCall call) {
        final Aggregate oldAggRel = call.rel(0);

        RelBuilder relBuilder = call.builder();
        relBuilder.push(oldAggRel.getInput());
        List<AggregateCall> oldCalls = oldAggRel.getAggCallList();

        // Group set and group sets are copied unchanged, so grouping columns keep their positions
        // and only the call columns shrink.
        final Aggregate newAggRel = (Aggregate) relBuilder
            .aggregate(
                relBuilder.groupKey(oldAggRel.getGroupSet(),
                    false,
                    oldAggRel.getGroupSets()),
                removeDuplicateCalls(oldCalls)
            ).build();

        call.transformTo(createProject(call, oldAggRel, newAggRel));
    }

    public RelNode createProject(RelOptRuleCall ruleCall, Aggregate oldAggRel, Aggregate newAggRel) {
        final RexBuilder rexBuilder = oldAggRel.getCluster().getRexBuilder();
        List<AggregateCall> oldCalls = oldAggRel.getAggCallList();
        int groupCount = oldAggRel.getGroupCount();
        final int indicatorCount = oldAggRel.getIndicatorCount();

        List<AggregateCall> newCalls = Lists.newArrayList();
        final Map<AggregateCall, RexNode> aggCallMapping = Maps.newHashMap();
        List<RexNode> projList = Lists.newArrayList();
        // Grouping and indicator columns pass through by position, typed from the old row so the
        // projection's types match the replaced aggregate.
        for (int i = 0; i < groupCount + indicatorCount; i++) {
            projList.add(rexBuilder.makeInputRef(getFieldType(oldAggRel, i), i));
        }

        // map every original call onto its column in the deduplicated aggregate
        RelBuilder relBuilder = ruleCall.builder();
        relBuilder.push(newAggRel);
        // addAggCall returns the cached reference for a call already in aggCallMapping; otherwise
        // it appends the call to newCalls and references the next call column. With one group key
        // and calls [SUM(a), COUNT(*), SUM(a)], the projection becomes [$0, $1, $2, $1]. These
        // positions line up with the new aggregate because removeDuplicateCalls keeps first
        // occurrences in the same order.
        for (AggregateCall oldCall : oldCalls) {
            projList.add(createReference(oldAggRel, oldCall, newCalls, aggCallMapping));
        }

        // Reusing the old field names and forcing the projection keeps the output row type
        // identical to the aggregate it replaces.
        RelNode project = relBuilder
            .project(projList, oldAggRel.getRowType().getFieldNames(), true)
            .build();
        return project;
    }

    /**
     * Keeps the first occurrence of each call in its original order, which createProject relies on
     * for its column positions.
     */
    public List<AggregateCall> removeDuplicateCalls(List<AggregateCall> aggCallList) {
        List<AggregateCall> newCalls = Lists.newArrayList();
        Set<AggregateCall> aggCallSet = Sets.newHashSet();

        for (AggregateCall call : aggCallList) {
            if (!aggCallSet.contains(call)) {
                aggCallSet.add(call);
                newCalls.add(call);
            }
        }

        return newCalls;
    }

    private RelDataType getFieldType(RelNode relNode, int i) {
        final RelDataTypeField inputField =
            relNode.getRowType().getFieldList().get(i);
        return inputField.getType();
    }

    private RexNode createReference(Aggregate oldAggRel, AggregateCall oldCall,
                                    List<AggregateCall> newCalls,
                                    Map<AggregateCall, RexNode> aggCallMapping) {
        final RexBuilder rexBuilder = oldAggRel.getCluster().getRexBuilder();
        int nGroups = oldAggRel.getGroupCount();
        // Argument types are taken from the aggregate's input row, picked out by the call's
        // argument indexes.
        List<RelDataType> oldArgTypes =
            SqlTypeUtil.projectTypes(
                oldAggRel.getInput().getRowType(), oldCall.getArgList());
        return rexBuilder.addAggCall(oldCall,
            nGroups,
            oldAggRel.indicator,
            newCalls,
            aggCallMapping,
            oldArgTypes);
    }

}

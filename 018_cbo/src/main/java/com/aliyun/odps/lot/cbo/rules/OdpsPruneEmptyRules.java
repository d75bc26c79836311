package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.OdpsSemiJoinType;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalOdpsSemiJoin;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rel.rules.PruneEmptyRules;
import org.apache.calcite.rex.RexLiteral;

/**
 * Collection of rules that apply knowledge about empty
 * relational expressions.
 */
public class OdpsPruneEmptyRules extends PruneEmptyRules {

    /**
     * Rule that converts a {@link Project} to empty if its child is empty.
     */
    public static final RelOptRule PROJECT_INSTANCE = new RemoveEmptySingleRule(Project.class,
        p -> true, OdpsRelFactories.LOGICAL_BUILDER, "PruneEmptyProject");

    /**
     * Rule that converts a {@link Filter} to empty if its child is empty.
     */
    public static final RelOptRule FILTER_INSTANCE = new RemoveEmptySingleRule(Filter.class,
        p -> true, OdpsRelFactories.LOGICAL_BUILDER, "PruneEmptyFilter");

    /**
     * Rule that converts a {@link Sort} to empty if its child is empty.
     */
    public static final RelOptRule SORT_INSTANCE = new RemoveEmptySingleRule(Sort.class,
        p -> true, OdpsRelFactories.LOGICAL_BUILDER, "PruneEmptySort");

    /**
     * Rule that converts a {@link Window} to empty if its child is empty.
     */
    public static final RelOptRule WINDOW_INSTANCE = new RemoveEmptySingleRule(Window.class,
        p -> true, OdpsRelFactories.LOGICAL_BUILDER, "PruneEmptyWindow");

    /**
     * Rule that converts a {@link Aggregate} to empty if its child is empty
     * and it is not an aggregate without a {@code GROUP BY}.
     */
    public static final RelOptRule AGGREGATE_INSTANCE = new RemoveEmptySingleRule(Aggregate.class,
        Aggregate::isNotGrandTotal, OdpsRelFactories.LOGICAL_BUILDER,
        "PruneEmptyAggregate");

    /**
     * Rule that converts a {@link Join} to empty if its left child is empty.
     */
    public static final RelOptRule JOIN_LEFT_INSTANCE = new RelOptRule(
        RelOptRule.operand(Join.class,
            RelOptRule.some(RelOptRule.operand(Values.class, null, Values::isEmpty, RelOptRule.none()),
                RelOptRule.operand(RelNode.class, RelOptRule.any()))),
        OdpsRelFactories.LOGICAL_BUILDER, "PruneEmptyJoin(left)") {
        @Override
        public void onMatch(RelOptRuleCall call) {
            final Join join = call.rel(0);
            // In a join that pads the left side with nulls, rows from the right survive an empty
            // left input, so the result is not empty.
            if(join.getJoinType().generatesNullsOnLeft()){
                return;
            }
            // Builds an empty relation with the join's row type.
            call.transformTo(call.builder().push(join).empty().build());
        }
    };

    /**
     * Rule that converts a {@link Join} to empty if its right child is empty.
     */
    public static final RelOptRule JOIN_RIGHT_INSTANCE = new RelOptRule(
        RelOptRule.operand(Join.class,
            RelOptRule.some(RelOptRule.operand(RelNode.class, RelOptRule.any()),
                RelOptRule.operand(Values.class, null, Values::isEmpty, RelOptRule.none()))),
        OdpsRelFactories.LOGICAL_BUILDER, "PruneEmptyJoin(right)") {
        @Override
        public void onMatch(RelOptRuleCall call) {
            final Join join = call.rel(0);
            // In a join that pads the right side with nulls, left rows survive an empty right
            // input.
            if(join.getJoinType().generatesNullsOnRight()){
                return;
            }
            // An anti semi join against an empty right side keeps every left row, so it reduces to
            // the left input.
            if(join instanceof LogicalOdpsSemiJoin &&
                ((LogicalOdpsSemiJoin)join).getSemiJoinType() == OdpsSemiJoinType.ANTILEFT){
                call.transformTo(join.getLeft());
                return;
            }
            // Other joins, including the remaining semi join types, produce no rows when the right
            // side is empty.
            call.transformTo(call.builder().push(join).empty().build());
        }
    };

    /**
     * Rule that converts a {@link Sort} with a fetch of zero to empty.
     */
    public static final RelOptRule SORT_FETCH_ZERO_INSTANCE = new RelOptRule(
        RelOptRule.operand(Sort.class, RelOptRule.any()),
        OdpsRelFactories.LOGICAL_BUILDER, "PruneSortLimit0") {
        @Override
        public void onMatch(RelOptRuleCall call) {
            final Sort sort = call.rel(0);
            // A fetch of zero returns no rows whatever the input; a missing fetch means no limit,
            // so the rule does nothing.
            if (sort.fetch != null && RexLiteral.intValue(sort.fetch) == 0) {
                call.transformTo(call.builder().push(sort).empty().build());
            }
        }
    };
}

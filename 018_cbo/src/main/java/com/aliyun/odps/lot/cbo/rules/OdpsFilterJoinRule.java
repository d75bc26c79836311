package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.utils.Feature;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptRuleOperand;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.EquiJoin;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.rules.FilterJoinRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.Pair;

/**
 * Collection of planner rules that apply various simplifying transformations on join operators.
 *
 * <p>Each of the rules pushes filter predicates into a {@link org.apache.calcite.rel.core.Join}.
 * To be more specific, the rules push filter predicates into the
 * {@link org.apache.calcite.rel.core.Join} join condition or into the inputs of the
 * {@link org.apache.calcite.rel.core.Join}.
 */
public abstract class OdpsFilterJoinRule extends OdpsRelOptRule {

  /**
   * Accepts every filter, so validateJoinFilters never moves a join filter back above the join.
   */
  public static final FilterJoinRule.Predicate TRUE_PREDICATE = new FilterJoinRule.Predicate() {
    @Override
    public boolean apply(Join join, JoinRelType joinType, RexNode exp) {
      return true;
    }
  };

  /**
   * Rule that pushes predicates in a Filter into the Join below. They will be used as
   * join conditions if they can't be pushed into any side of the Join.
   */
  public static final OdpsFilterJoinRule FILTER_ON_JOIN = new OdpsFilterIntoJoinRule(true,
      TRUE_PREDICATE);

  /**
   * Handles a join with no Filter above it and pushes only its own ON conditions.
   */
  public static final OdpsFilterJoinRule JOIN = new OdpsJoinConditionPushRule(TRUE_PREDICATE);

  //~ Instance fields --------------------------------------------------------

  /** Whether to try to strengthen join-type. */
  private final boolean smart;

  /** Predicate that determines whether a filter is pushed. */
  private final FilterJoinRule.Predicate predicate;

  //~ Constructors -----------------------------------------------------------

  /**
   * Creates a FilterJoinRule.
   *
   * @param operand           root operand, must not be null
   * @param id                Description of rule
   * @param smart             Whether to try to strengthen join-type
   * @param predicate         Predicate to determine whether filter is pushed
   */
  protected OdpsFilterJoinRule(RelOptRuleOperand operand, String id, boolean smart,
      FilterJoinRule.Predicate predicate) {
    super(operand, "OdpsFilterJoinRule:" + id);
    this.smart = smart;
    this.predicate = Preconditions.checkNotNull(predicate);
  }

  //~ Methods ----------------------------------------------------------------

  protected void perform(RelOptRuleCall call, Filter filter, Join join) {
    RexBuilder rexBuilder = join.getCluster().getRexBuilder();
    List<RexNode> joinFilters = RelOptUtil.conjunctions(join.getCondition());
    // The original conjuncts are kept so that classification that only reorders them is not
    // counted as a change.
    final List<RexNode> origJoinFilters = ImmutableList.copyOf(joinFilters);

    if (filter == null && joinFilters.isEmpty()) {
      return;
    }

    final List<RexNode> aboveFilters =
        filter != null
            ? RelOptUtil.conjunctions(filter.getCondition())
            : Lists.<RexNode>newArrayList();

    final ImmutableList<RexNode> origAboveFilters = ImmutableList.copyOf(aboveFilters);

    Pair<List<RexNode>, RexNode> extractResult = extractCandidate(join.getCluster(), aboveFilters);
    List<RexNode> candidateAboveFilters = extractResult.getKey();
    RexNode cannotPushAboveFilters = extractResult.getValue();

    JoinRelType joinType = join.getJoinType();
    // Simplify the outer join if possible
    if (smart && !origAboveFilters.isEmpty() && join.getJoinType() != JoinRelType.INNER) {
      joinType =
          RelOptUtil.simplifyJoin(
              join,
              origAboveFilters,
              joinType);
    }

    List<RexNode> leftFilters = new ArrayList<RexNode>();
    List<RexNode> rightFilters = new ArrayList<RexNode>();

    // Try to push down above filters. These are typically where clause
    // filters. They can be pushed down if they are not on the NULL
    // generating side.

    boolean filterPushed = false;
    if (
        RelOptUtil.classifyFilters(
            join,
            candidateAboveFilters,
            joinType,
            !(join instanceof EquiJoin),
            !joinType.generatesNullsOnLeft(),
            !joinType.generatesNullsOnRight(),
            joinFilters,
            leftFilters,
            rightFilters)) {
      filterPushed = true;
    }
    validateJoinFilters(candidateAboveFilters, joinFilters, join, joinType);

    // If nothing reached an input and the join conjuncts match the original as a set, the first
    // pass changed nothing.
    if (leftFilters.isEmpty()
        && rightFilters.isEmpty()
        && joinFilters.size() == origJoinFilters.size()
        && Sets.newHashSet(joinFilters).equals(Sets.newHashSet(origJoinFilters))) {
      filterPushed = false;
    }
    //对外连接不支持在Join Condition中过滤上层fiter
    final boolean outerjoinSupportsFilters =
        OdpsRelContext.getInstance(join.getCluster()).getConfig().getBool(
            "odps.sql.outerjoin.supports.filters", true);

    extractResult = extractCandidate(join.getCluster(), joinFilters);
    List<RexNode> candidateJoinFilters = extractResult.getKey();
    RexNode cannotPushJoinFilter = extractResult.getValue();
    //Try to push down filters in ON clause into an inputs.
    if (RelOptUtil.classifyFilters(
        join,
        candidateJoinFilters,
        joinType,
        false,
        !joinType.generatesNullsOnRight() || !outerjoinSupportsFilters,
        !joinType.generatesNullsOnLeft() || !outerjoinSupportsFilters,
        candidateJoinFilters,
        leftFilters,
        rightFilters)) {
      filterPushed = true;
    }

    // Only the join type changed or nothing changed; returning avoids re-registering an equivalent
    // plan.
    if (!filterPushed
        && (joinType == join.getJoinType())) {
      return;
    }

    if (candidateJoinFilters.isEmpty() && leftFilters.isEmpty() && rightFilters.isEmpty()){
      return;
    }

    RelBuilder relBuilder = call.builder();
    leftFilters = leftFilters.stream().map(r -> OdpsRelOptUtils.deepFlatten(r))
        .collect(Collectors.toList());
    rightFilters = rightFilters.stream().map(r -> OdpsRelOptUtils.deepFlatten(r))
        .collect(Collectors.toList());
    // Create FilterRels on top of the children if any filters were
    // pushed to them.
    RelNode leftRel = join.getLeft();
    if (!leftFilters.isEmpty()) {
      final RexNode rexCall = OdpsRelOptUtils.makePredicate(rexBuilder,leftFilters);
      leftRel = call.builder().push(leftRel)
          .filter(rexCall).build();
    }

    RelNode rightRel = join.getRight();
    if (!rightFilters.isEmpty()) {
      final RexNode rexCall = OdpsRelOptUtils.makePredicate(rexBuilder,rightFilters);
      rightRel = call.builder().push(rightRel)
          .filter(rexCall).build();
    }

    // create the new join node referencing the new children and
    // containing its new join filters (if there are any)
    final ImmutableList<RelDataType> fieldTypes =
        ImmutableList.<RelDataType>builder()
            .addAll(RelOptUtil.getFieldTypeList(leftRel.getRowType()))
            .addAll(RelOptUtil.getFieldTypeList(rightRel.getRowType())).build();
    List<RexNode> finalJoinFilters = Lists.newArrayList();
    if(!candidateJoinFilters.isEmpty()){
      finalJoinFilters.addAll(candidateJoinFilters);
    }
    if(cannotPushJoinFilter != null){
      finalJoinFilters.add(cannotPushJoinFilter);
    }

    final RexNode joinFilter = RexUtil
        .composeConjunction(rexBuilder,
            RexUtil.fixUp(rexBuilder, finalJoinFilters, fieldTypes), false);

    // Also stops the rewrite when the result would equal the input join with a trivially true
    // condition.
    if (joinFilter.isAlwaysTrue()
        && leftFilters.isEmpty()
        && rightFilters.isEmpty()
        && joinType == join.getJoinType()) {
      return;
    }

    final RelNode newJoinRel =
        join.copy(
            join.getTraitSet(),
            joinFilter,
            leftRel,
            rightRel,
            joinType,
            join.isSemiJoinDone());
    call.getPlanner().onCopy(join, newJoinRel);
    if (!leftFilters.isEmpty()) {
      // filter is null for the no-filter rule, in which case onCopy here receives null as the
      // original.
      call.getPlanner().onCopy(filter, leftRel);
    }
    if (!rightFilters.isEmpty()) {
      call.getPlanner().onCopy(filter, rightRel);
    }

    relBuilder.push(newJoinRel);

    // Create a project on top of the join if some of the columns have become
    // NOT NULL due to the join-type getting stricter.
    relBuilder.convert(join.getRowType(), false);

    // create a FilterRel on top of the join if needed
    List<RexNode> finalAboveFilters = Lists.newArrayList();
    if(candidateAboveFilters != null && !candidateAboveFilters.isEmpty()){
      finalAboveFilters.addAll(candidateAboveFilters);
    }
    if(cannotPushAboveFilters != null){
      finalAboveFilters.add(cannotPushAboveFilters);
    }

    relBuilder.filter(
          RexUtil.fixUp(rexBuilder, finalAboveFilters,
              RelOptUtil.getFieldTypeList(relBuilder.peek().getRowType())));

    call.transformTo(relBuilder.build());

    // Keep the planner from exploring the original join further
    if (filter == null) {
      call.getPlanner().setImportance(join, 0.0);
    }
  }

  /**
   * Splits filters into pushable conjuncts (key) and one leftover predicate (value, possibly
   * null). With the feature off, every filter is a candidate and nothing is left over. An empty
   * input gives an empty candidate list and a null rest.
   */
  private Pair<List<RexNode>, RexNode> extractCandidate(RelOptCluster cluster, List<RexNode> filters) {
    List<RexNode> candidate;
    RexNode rest;
    if(Feature.ODPS_47043.isResolved()){
      Pair<RexNode, RexNode> pair = null;
      if(!filters.isEmpty()) {
        pair = OdpsRelOptUtils.extractInterestedPred(cluster,
            OdpsRelOptUtils.makePredicate(cluster.getRexBuilder(), filters),
            OdpsRelOptUtils.DETERMINISTIC_FUNCTION_CHECKER);
      }
      if (pair == null || pair.getKey() == null) {
        candidate = Lists.newArrayList();
      } else {
        candidate = RelOptUtil.conjunctions(pair.getKey());
      }

      rest = pair == null ? null : pair.getValue();
    }else{
      candidate = filters;
      rest = null;
    }

    return Pair.of(candidate, rest);
  }

  /**
   * Validates that target execution framework can satisfy join filters.
   *
   * <p>Every join filter rejected by the predicate is removed from
   * {@code joinFilters} and added to {@code aboveFilters}.
   *
   * @param aboveFilters Filter above Join
   * @param joinFilters Filters in join condition
   * @param join Join
   * @param joinType JoinRelType could be different from type in Join due to outer join
   *                 simplification.
   */
  protected void validateJoinFilters(List<RexNode> aboveFilters, List<RexNode> joinFilters,
      Join join, JoinRelType joinType) {
    final Iterator<RexNode> filterIter = joinFilters.iterator();
    while (filterIter.hasNext()) {
      RexNode exp = filterIter.next();
      if (!predicate.apply(join, joinType, exp)) {
        // A rejected join filter moves above the join; removing it through the iterator keeps the
        // loop valid.
        aboveFilters.add(exp);
        filterIter.remove();
      }
    }
  }

  //~ Inner Class ------------------------------------------------------------

  /**
   * Rule that tries to push filters into a join. It pushes the filters into the join condition and
   * into the inputs of the join.
   *
   * @see org.apache.calcite.rel.rules.FilterJoinRule#FILTER_ON_JOIN
   */
  public static class OdpsFilterIntoJoinRule extends OdpsFilterJoinRule {
    public OdpsFilterIntoJoinRule(boolean smart, FilterJoinRule.Predicate predicate) {
      super(
          operand(Filter.class, Convention.NONE,
              filter -> {
                return true;
              },
              operand(Join.class, Convention.NONE, any())),
          "FilterJoinRule:filter", smart, predicate);
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
      Filter filter = call.rel(0);
      Join join = call.rel(1);
      perform(call, filter, join);
    }
  }

  /**
   * Rule that pushes the filters in join condition into the inputs
   * of the join.
   */
  public static class OdpsJoinConditionPushRule extends OdpsFilterJoinRule {
    public OdpsJoinConditionPushRule(FilterJoinRule.Predicate predicate) {
      super(
          operand(Join.class, Convention.NONE, any()),
          "FilterJoinRule:no-filter", true, predicate);
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
      Join join = call.rel(0);
      perform(call, null, join);
    }
  }
}

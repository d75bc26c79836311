/*
 * Pushes predicates through joins, taken either from a Filter above the join or from the join's
 * own condition, by splitting them into left-only, right-only, equality and remaining parts with
 * OdpsRelOptUtils.analyzeJoinCondition. FILTER_JOIN_RULE and JOIN_RULE both run perform, the first
 * with the matched Filter and the second with none. JOIN_RESOLVE_RULE runs resolve, which only
 * records the split and a JoinInfo on a copy of the join. Side predicates become Filters under the
 * join's inputs, equality parts are rebuilt into the join condition, and leftover parts of a
 * pushed filter stay above the join.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.hint.SelectivityDeduceUtils;
import com.aliyun.odps.lot.cbo.rel.OdpsJoin;
import com.aliyun.odps.lot.cbo.rel.OdpsRexCall;
import com.aliyun.odps.lot.cbo.rel.OdpsSemiJoinType;
import com.aliyun.odps.lot.cbo.rel.core.OdpsJoinInfo;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalMapJoin;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalOdpsSemiJoin;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalUserDefinedJoin;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.aliyun.odps.lot.cbo.utils.Feature;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptRuleOperand;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.tools.RelBuilder;

public abstract class OdpsFilterJoinRuleV2 extends OdpsRelOptRule {

  public static final OdpsFilterJoinRuleV2 FILTER_JOIN_RULE = new OdpsFilterIntoJoinRule();
  public static final OdpsFilterJoinRuleV2 JOIN_RULE = new OdpsJoinConditionPushRule();
  public static final OdpsFilterJoinRuleV2 JOIN_RESOLVE_RULE = new OdpsJoinResolveRule();

  public OdpsFilterJoinRuleV2(RelOptRuleOperand operand, String desc) {
    super(operand, desc);
  }

  /**
   * Records how the condition splits without moving any predicate. The copy keeps the same
   * condition and inputs, and it gets the split as join details plus the JoinInfo, which stops
   * OdpsJoinResolveRule from matching it again.
   */
  protected void resolve(RelOptRuleCall call, OdpsJoin join) {

    RexNode condition = join.getCondition();
    RelNode left = join.getLeft();
    RelNode right = join.getRight();
    JoinInfo info = OdpsJoinInfo.of(left, right, condition);
    OdpsRelOptUtils.JoinConditionSplitRes splitOnCodition =
        OdpsRelOptUtils.analyzeJoinCondition(
            left, right, condition, info, join.getJoinType(), true, true, true);

    List<RexNode> rightFilters = splitOnCodition.getRightFilter();
    List<RexNode> newRightFilters = Lists.newArrayList();
    for (RexNode rightFilter : rightFilters) {
      // Right-side filters are shifted past the left input's fields so that they refer to the
      // join's combined row. With 3 left fields, a reference to right field $1 becomes $4.
      newRightFilters.add(RexUtil.shift(rightFilter, left.getRowType().getFieldCount()));
    }
    splitOnCodition =
        new OdpsRelOptUtils.JoinConditionSplitRes(
            splitOnCodition.getEqualExprs(),
            splitOnCodition.getLeftFilter(),
            newRightFilters,
            splitOnCodition.getNonEqualExprs());
    final OdpsJoin newJoin =
        (OdpsJoin) join.copy(join.getTraitSet(), condition, left, right, join.getJoinType(),
                             join.isSemiJoinDone());
    newJoin.setJoinDetails(splitOnCodition);
    newJoin.setJoinInfo(info);

    call.transformTo(newJoin);
    call.getPlanner().setImportance(join, 0.0);
  }

  protected void perform(RelOptRuleCall call, Filter filter, Join join) {
    RexNode condition = join.getCondition();
    RelNode left = join.getLeft();
    RelNode right = join.getRight();

    JoinRelType joinType = join.getJoinType();
    // The filter's conjuncts may let simplifyJoin report a narrower join type, which the later
    // push decisions and the new join then use.
    if (filter != null && joinType != JoinRelType.INNER) {
      final List<RexNode> aboveFilters = RelOptUtil.conjunctions(filter.getCondition());
      joinType = OdpsRelOptUtils.simplifyJoin(join, ImmutableList.copyOf(aboveFilters), joinType);
    }

    final ImmutableList<RelDataType> inputFieldTypes =
        ImmutableList.<RelDataType>builder()
            .addAll(RelOptUtil.getFieldTypeList(join.getLeft().getRowType()))
            .addAll(RelOptUtil.getFieldTypeList(join.getRight().getRowType()))
            .build();
    final RexBuilder rexBuilder = join.getCluster().getRexBuilder();
    final RelBuilder relBuilder = call.builder();

    boolean isAntiLeftSemiJoin =
        join instanceof LogicalOdpsSemiJoin
            && (((LogicalOdpsSemiJoin) join).getSemiJoinType() == OdpsSemiJoinType.ANTILEFT);

    // pushFiter tracks whether the Filter still has to be split and pushed on its own. It starts
    // true whenever a Filter was matched.
    boolean pushFiter = filter != null;
    // For an inner join that is not an anti left semi join, a WHERE predicate is equivalent to an
    // ON predicate. The filter is therefore ANDed into the condition and split with it, leaving
    // nothing to handle separately.
    if (joinType == JoinRelType.INNER && pushFiter && !isAntiLeftSemiJoin) {
      List<RexNode> joinFilters = new ArrayList<>();
      joinFilters.add(join.getCondition());
      joinFilters.add(filter.getCondition());
      condition = RexUtil.composeConjunction(
          rexBuilder, RexUtil.fixUp(rexBuilder, joinFilters, inputFieldTypes), true);
      pushFiter = false;
    }

    JoinInfo info = OdpsJoinInfo.of(left, right, condition);

    boolean outerjoinSupportsFilters =
        OdpsRelContext.getInstance(join.getCluster()).getConfig().getBool(
            "odps.sql.outerjoin.supports.filters", true);

    // When the outer-join setting is false, both side flags are true. Otherwise the first flag is
    // false when the join null-pads its right side, the second is false when it null-pads its left
    // side, and the first is also false for an anti left semi join.
    OdpsRelOptUtils.JoinConditionSplitRes splitOnCondition =
        OdpsRelOptUtils.analyzeJoinCondition(
            left,
            right,
            condition,
            info,
            join.getJoinType(),
            (!outerjoinSupportsFilters || !joinType.generatesNullsOnRight()) && !isAntiLeftSemiJoin,
            !outerjoinSupportsFilters || !joinType.generatesNullsOnLeft(),
            true);
    // With no filter and no side predicates found in the condition there is nothing to push, so
    // the join is left as it is.
    if (filter == null
        && splitOnCondition.getLeftFilter().isEmpty()
        && splitOnCondition.getRightFilter().isEmpty()) {
      return;
    }
    OdpsRelOptUtils.JoinConditionSplitRes splitOnFilter = null;
    // A filter not merged above is split on its own, with the side flags swapped relative to the
    // condition split: the first now follows null-padding of the left side and the second of the
    // right. If this yields no left-only or right-only part, the rule stops without a rewrite.
    if (pushFiter) {
      splitOnFilter =
          OdpsRelOptUtils.analyzeJoinCondition(
              left,
              right,
              filter.getCondition(),
              info,
              join.getJoinType(),
              !joinType.generatesNullsOnLeft(),
              !joinType.generatesNullsOnRight(),
              false);
      if (splitOnFilter.getLeftFilter().isEmpty()
          && splitOnFilter.getRightFilter().isEmpty()) {
        return;
      }
    }

    List<RexNode> leftFilter = splitOnCondition.getLeftFilter();
    List<RexNode> rightFilter = splitOnCondition.getRightFilter();
    // Each equality pair from the condition is rebuilt as an equality expression that keeps its
    // null-comparing flag.
    List<RexNode> equalExprs = Lists.newArrayList();
    splitOnCondition.getEqualExprs()
        .forEach(s -> equalExprs.add(s.composeEqualExpr(rexBuilder, s.isComparingNulls())));

    // While this feature is unresolved, each nondeterministic function found in the side
    // predicates split from the join condition produces a warning under the PPD tag. This covers a
    // filter merged into that condition, and pushing still happens.
    if (!Feature.ODPS_47043.isResolved()) {
      List<String> warningFunctionNames = Lists.newArrayList();
      for (RexNode leftRexNode : leftFilter) {
        extractWarningFunctions(warningFunctionNames, leftRexNode);
      }
      for (RexNode rightRexNode : rightFilter) {
        extractWarningFunctions(warningFunctionNames, rightRexNode);
      }

      if (!warningFunctionNames.isEmpty()) {
        for (String warningFunction : warningFunctionNames) {
          StringBuilder sb = new StringBuilder();
          sb.append("your function");
          sb.append("(");
          sb.append(warningFunction);
          sb.append(")");
          sb.append(" will not be pushed through the join in the next release because it is marked"
                    + " as nondeterministic, you should move the predicate with this function to "
                    + "the corresponding input of join.");
          OdpsRelContext.getInstance(join.getCluster()).getLogger().warn("PPD", sb.toString());
        }
      }
    }

    // leftFilter and rightFilter are the condition split's own lists, extended in place with the
    // filter's side parts. The filter's equality parts are also added to the new join condition.
    if (pushFiter) {
      leftFilter.addAll(splitOnFilter.getLeftFilter());
      rightFilter.addAll(splitOnFilter.getRightFilter());
      splitOnFilter.getEqualExprs().forEach(
          s -> equalExprs.add(s.composeEqualExpr(rexBuilder, s.isComparingNulls())));
    }

    // The selectivity derived from an aggressive hint on the filter is applied to both new side
    // filters. The filter is null here when JOIN_RULE fired.
    Double selectivity = SelectivityDeduceUtils.getSelectivityOnAggressiveHint(filter);

    RelNode leftRel = left;
    if (!leftFilter.isEmpty()) {
      // Left predicates are retyped against the left input's own fields, ANDed, flattened and
      // placed in a Filter over the left input. The right side below does the same.
      leftFilter =
          RexUtil.fixUp(rexBuilder, leftFilter, RelOptUtil.getFieldTypeList(left.getRowType()));
      RexNode rexCall = OdpsRelOptUtils.makePredicate(rexBuilder, leftFilter);
      rexCall = OdpsRelOptUtils.deepFlatten(rexCall);
      leftRel = call.builder().push(left).filter(rexCall).build();
      leftRel = SelectivityDeduceUtils.applySelectivity(leftRel, selectivity);
    }

    RelNode rightRel = right;
    if (!rightFilter.isEmpty()) {
      rightFilter =
          RexUtil.fixUp(rexBuilder, rightFilter, RelOptUtil.getFieldTypeList(right.getRowType()));
      RexNode rexCall = OdpsRelOptUtils.makePredicate(rexBuilder, rightFilter);
      rexCall = OdpsRelOptUtils.deepFlatten(rexCall);
      rightRel = call.builder().push(right).filter(rexCall).build();
      rightRel = SelectivityDeduceUtils.applySelectivity(rightRel, selectivity);
    }

    // The new condition ANDs all equality parts with the condition's non-equality parts.
    // Non-equality parts of a separately pushed filter are not included; they go above the join
    // instead.
    final List<RexNode> joinConditions = Lists.newArrayList();
    final RexNode equalExpr = OdpsRexUtil.composeConjunction(rexBuilder, equalExprs, false);
    joinConditions.add(equalExpr);
    joinConditions.addAll(splitOnCondition.getNonEqualExprs());
    RexNode newCondition = OdpsRexUtil.composeConjunction(rexBuilder, joinConditions, false);
    Join newJoin =
        join.copy(
            join.getTraitSet(),
            newCondition,
            leftRel,
            rightRel,
            joinType,
            join.isSemiJoinDone());
    relBuilder.push(newJoin);
    // The join type or the input types may have changed, so the result is converted back to the
    // original join's row type.
    relBuilder.convert(join.getRowType(), false);
    // Non-equality parts of a separately pushed filter are reapplied as a Filter over the
    // converted join, retyped to its row type.
    if (pushFiter && !splitOnFilter.getNonEqualExprs().isEmpty()) {
      relBuilder.filter(
          RexUtil.fixUp(
              rexBuilder,
              splitOnFilter.getNonEqualExprs(),
              RelOptUtil.getFieldTypeList(relBuilder.peek().getRowType())));
    }
    call.transformTo(relBuilder.build());
    // Zeroes the importance of the node that was matched first: the join for JOIN_RULE and the
    // filter for FILTER_JOIN_RULE.
    if (filter == null) {
      call.getPlanner().setImportance(join, 0.0);
    } else {
      call.getPlanner().setImportance(filter, 0.0);
    }
  }

  /**
   * Walks a predicate tree and collects, for each nondeterministic call, its line info if it is an
   * OdpsRexCall and otherwise its operator name. It does not descend into a nondeterministic call,
   * and non-call nodes add nothing.
   */
  private void extractWarningFunctions(List<String> warningContents, RexNode rexNode) {
    if (rexNode instanceof RexCall) {
      RexCall rexCall = (RexCall) rexNode;
      OdpsSqlFunction operator = OdpsSqlFunction.copy(rexCall.getOperator());
      if (!operator.isDeterministic()) {
        String warning = operator.getName();
        if (rexCall instanceof OdpsRexCall) {
          warning = ((OdpsRexCall) rexCall).getLineInfo();
        }
        warningContents.add(warning);
      } else {
        for (RexNode operand : rexCall.getOperands()) {
          extractWarningFunctions(warningContents, operand);
        }
      }
    }
  }

  public static class OdpsFilterIntoJoinRule extends OdpsFilterJoinRuleV2 {

    public OdpsFilterIntoJoinRule() {
      super(
          operand(
              Filter.class,
              Convention.NONE,
              new Predicate<Filter>() {
                @Override
                public boolean apply(Filter input) {
                  return true;
                }
              },
              operand(
                  Join.class,
                  Convention.NONE,
                  new Predicate<Join>() {
                    @Override
                    public boolean apply(Join node) {
                      // Matches ODPS logical, map and semi joins, and matches user-defined joins
                      // only when allowsPpdPassthrough returns true.
                      if (node instanceof OdpsLogicalJoin
                          || node instanceof LogicalMapJoin
                          || node instanceof LogicalOdpsSemiJoin) {
                        return true;
                      }

                      if (node instanceof LogicalUserDefinedJoin
                          && ((LogicalUserDefinedJoin) node).allowsPpdPassthrough()) {
                        return true;
                      }
                      return false;
                    }
                  },
                  any())),
          "OdpsFilterIntoJoinRule");
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
      Filter filter = call.rel(0);
      Join join = call.rel(1);
      perform(call, filter, join);
    }
  }

  public static class OdpsJoinConditionPushRule extends OdpsFilterJoinRuleV2 {

    public OdpsJoinConditionPushRule() {
      super(
          operand(
              Join.class,
              Convention.NONE,
              new Predicate<Join>() {
                @Override
                public boolean apply(Join node) {
                  // Unlike the filter rule, this rule never matches user-defined joins.
                  if (node instanceof OdpsLogicalJoin
                      || node instanceof LogicalMapJoin
                      || node instanceof LogicalOdpsSemiJoin) {
                    return true;
                  }

                  return false;
                }
              },
              any()),
          "OdpsJoinConditionPushRule");
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
      Join join = call.rel(0);
      perform(call, null, join);
    }
  }

  public static class OdpsJoinResolveRule extends OdpsFilterJoinRuleV2 {

    public OdpsJoinResolveRule() {
      super(
          operand(
              OdpsJoin.class,
              Convention.NONE,
              new Predicate<OdpsJoin>() {
                @Override
                public boolean apply(OdpsJoin join) {
                  // Only joins without JoinInfo match, and resolve sets it, so the resolved copy
                  // does not match again.
                  return join.getJoinInfo() == null;
                }
              },
              any()),
          "OdpsJoinResolveRule");
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
      OdpsJoin join = call.rel(0);
      resolve(call, join);

    }
  }
}

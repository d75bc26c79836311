/*
 * Moves a Filter below a LogicalSort that has neither fetch nor offset. Conjuncts accepted by
 * BUILTIN_AND_DETERMINISTIC_FUNCTION_CHECKER go below the sort. If every conjunct qualifies, the
 * whole filter moves; if only some do, the rest stays above; if none do, nothing changes.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.Pair;

/**
 * 将Filter下推到不带fetch和offset的LogicalSort之下.
 */
public class OdpsFilterSortTransposeRule extends OdpsRelOptRule {

  public static final OdpsFilterSortTransposeRule INSTANCE = new OdpsFilterSortTransposeRule();

  private OdpsFilterSortTransposeRule() {
    super(
        operand(Filter.class,
            Convention.NONE,
            filter -> true,
            operand(LogicalSort.class,
                Convention.NONE,
                sort -> sort.fetch == null && sort.offset == null,
                any())),
        "OdpsFilterSortTransposeRule");
  }

  public void onMatch(RelOptRuleCall call) {
    final Filter filter = call.rel(0);
    final Sort sort = call.rel(1);
    Pair<RexNode, RexNode> splittedPred = OdpsRelOptUtils.extractInterestedPred(filter.getCluster(),
        filter.getCondition(), OdpsRelOptUtils.BUILTIN_AND_DETERMINISTIC_FUNCTION_CHECKER);
    // No remainder means every conjunct qualifies, so the original condition moves down whole.
    if (splittedPred.getValue() == null) {
      // case1: 可以直接下推到LogicalSort的下面
      RelNode rel = call.builder()
          .push(sort.getInput())
          .filter(filter.getCondition())
          .build();
      // The copy keeps the collation, offset and fetch, the last two being null here.
      rel = sort.copy(
          sort.getTraitSet(),
          rel,
          sort.getCollation(),
          sort.offset,
          sort.fetch);
      call.transformTo(rel);
    } else if (splittedPred.getKey() != null) {
      // case2: 可以下推一部分到LogicalSort的下面
      RelBuilder relBuilder = call.builder();
      RelNode bottomFilterRel = relBuilder
          .push(sort.getInput())
          .filter((RexNode) splittedPred.getKey())
          .build();
      RelNode newSortRel = sort.copy(
          sort.getTraitSet(),
          bottomFilterRel,
          sort.getCollation(),
          sort.offset,
          sort.fetch);

      // build() pops the builder's stack, so the same builder can be reused for the top filter.
      RelNode topFilterRel = relBuilder
          .push(newSortRel)
          .filter((RexNode) splittedPred.getValue())
          .build();
      call.transformTo(topFilterRel);
    }
  }
}

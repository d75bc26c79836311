/*
 * Pushes the part of a Filter's condition made only of built-in, deterministic functions into a
 * LogicalQueryableTableScan directly below it. OdpsRelOptUtils.extractInterestedPred splits the
 * condition. The pushable part is placed as a filter on the root of a new scan created from the
 * matched one, and any remainder stays as a Filter above that scan. The original filter's
 * importance is then zeroed.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.logical.LogicalQueryableTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.Pair;

public class OdpsFilterIntoQueryableTableScanRule extends OdpsRelOptRule {

  public static final OdpsFilterIntoQueryableTableScanRule INSTANCE =
      new OdpsFilterIntoQueryableTableScanRule();

  OdpsFilterIntoQueryableTableScanRule() {
    super(
        operand(
            Filter.class,
            Convention.NONE,
            input -> true,
            operand(LogicalQueryableTableScan.class, Convention.NONE, input -> true, any())),
        "OdpsFilterIntoLSTableScanRule");
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Filter filter = call.rel(0);
    TableScan scan = call.rel(1);

    // The key holds the pushable conjuncts and the value the rest. A null key means nothing can be
    // pushed, and a null value means everything can.
    Pair<RexNode, RexNode> result =
        OdpsRelOptUtils.extractInterestedPred(
            filter.getCluster(),
            filter.getCondition(),
            OdpsRelOptUtils.BUILTIN_AND_DETERMINISTIC_FUNCTION_CHECKER);

    RexNode canPushPred = result.getKey();
    RexNode cannotPushPred = result.getValue();
    if (canPushPred == null) {
      return;
    }

    LogicalQueryableTableScan lsTableScan =
        LogicalQueryableTableScan.create(scan.getCluster(), scan);

    // The whole condition is pushable, so the filter is copied onto the scan's root and pushed
    // into the scan, and no filter remains above it.
    if (cannotPushPred == null) {
      lsTableScan.push(
          filter.copy(filter.getTraitSet(), lsTableScan.getRoot(), filter.getCondition()));
      call.transformTo(lsTableScan);
    } else {
      // Only the pushable part goes into the scan. The rest stays in a filter above it, so the
      // combined predicate is unchanged.
      RelNode pushFilter =
          call.builder().push(lsTableScan.getRoot()).filter(new RexNode[] {canPushPred}).build();

      lsTableScan.push(pushFilter);

      RelNode topFilter =
          call.builder().push(lsTableScan).filter(new RexNode[] {cannotPushPred}).build();

      call.transformTo(topFilter);
    }

    call.getPlanner().setImportance(filter, 0.0);
  }
}

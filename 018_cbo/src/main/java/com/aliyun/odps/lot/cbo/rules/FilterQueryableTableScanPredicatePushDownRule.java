package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.logical.LogicalQueryableTableScan;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalTableScan;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;

/**
 * Predicate push-down of {@link FilterTableScanPredicatePushDownRule} inside the sub plan of a
 * queryable table scan: the filter pushed on the table scan there gives its sort-key predicates
 * to the table, and the sub plan is rebuilt on the new scan.
 */
public class FilterQueryableTableScanPredicatePushDownRule extends OdpsRelOptRule {

  public static final FilterQueryableTableScanPredicatePushDownRule INSTANCE =
      new FilterQueryableTableScanPredicatePushDownRule();

  private static final FilterTableScanPredicatePushDownRule PUSH_DOWN =
      new FilterTableScanPredicatePushDownRule();

  private FilterQueryableTableScanPredicatePushDownRule() {
    super(operand(LogicalQueryableTableScan.class, Convention.NONE, scan -> true, any()),
        "FilterQueryableTableScanPredicatePushDownRule");
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    LogicalQueryableTableScan scan = call.rel(0);
    // The sub plan from its root down to the table scan; every node has one input.
    List<RelNode> chain = new ArrayList<>();
    // Follows input 0 until a node with no inputs is reached.
    for (RelNode n = scan.getRoot(); n != null; n = n.getInputs().isEmpty() ? null : n.getInput(0)) {
      chain.add(n);
    }
    int size = chain.size();
    // Only a filter directly on an OdpsLogicalTableScan at the bottom of the chain qualifies.
    if (size < 2 || !(chain.get(size - 1) instanceof OdpsLogicalTableScan)
        || !(chain.get(size - 2) instanceof Filter)) {
      return;
    }
    OdpsLogicalTableScan tableScan = (OdpsLogicalTableScan) chain.get(size - 1);
    Filter filter = (Filter) chain.get(size - 2);
    if (!(tableScan.getTable() instanceof OdpsRelOptTable)) {
      return;
    }
    OdpsRelOptTable newTable = PUSH_DOWN.predicatesPushDown(scan.getCluster(),
        (OdpsRelOptTable) tableScan.getTable(), filter.getCondition());
    if (newTable == null) {
      // Null means nothing could be pushed to the table.
      return;
    }
    LogicalQueryableTableScan newScan = LogicalQueryableTableScan.create(scan.getCluster(),
        OdpsLogicalTableScan.create(scan.getCluster(), newTable));
    // Every node above the scan, the filter included, is pushed onto the new scan from the bottom
    // up, so the filter still applies over the new table.
    for (int i = size - 2; i >= 0; i--) {
      RelNode n = chain.get(i);
      newScan.push(n.copy(n.getTraitSet(), n.getInputs()));
    }
    call.transformTo(newScan);
    // With importance zero the planner stops exploring the old scan.
    call.getPlanner().setImportance(scan, 0.0);
  }
}

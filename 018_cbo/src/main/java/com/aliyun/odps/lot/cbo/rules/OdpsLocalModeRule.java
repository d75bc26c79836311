/*
 * Converts an adhoc sink that reads straight from a table scan into physical operators with a
 * local table scan. matches lets the rule fire only when the scan is a logical ODPS scan whose
 * table passes isCFileOrOrcOnPangu. onMatch then rebuilds the scan and the sink in the ODPS
 * convention. The static helpers offer a projection check and the same table check as standalone
 * tests.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.core.AdhocSink;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalAdhocSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalLocalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.type.OdpsTable;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;

/**
 * Turns an adhoc sink over a table scan into a local mode plan.
 */
public class OdpsLocalModeRule extends OdpsRelOptRule {

  public static final OdpsLocalModeRule INSTANCE = new OdpsLocalModeRule();

  public OdpsLocalModeRule() {
    super(
        operand(AdhocSink.class, Convention.NONE, input -> true,
            operand(TableScan.class, Convention.NONE, input -> true, any())),
        "OdpsLocalModeRule"
    );
  }

  /**
   * True when every projected expression is a plain input reference or field access. Passing false
   * to isReferenceOrAccess means casts of them do not count. An empty projection returns true.
   */
  public static boolean isNaiveProject(Project project) {
    for (RexNode rexNode : project.getProjects()) {
      if (!RexUtil.isReferenceOrAccess(rexNode, false)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The same test that matches applies to the scan: an OdpsLogicalTableScan over a table that
   * passes isCFileOrOrcOnPangu.
   */
  public static boolean isCFileTable(TableScan tableScan) {
    if (!(tableScan instanceof OdpsLogicalTableScan)) {
      return false;
    }
    OdpsLogicalTableScan lTableScan = (OdpsLogicalTableScan) tableScan;
    OdpsTable table = ((OdpsRelOptTable)lTableScan.getTable()).getTable();
    if (!OdpsRelOptUtils.isCFileOrOrcOnPangu(table)) {
      return false;
    }

    return true;
  }

  @Override
  public boolean matches(RelOptRuleCall call) {
    // Index 1 is the TableScan operand; any scan class other than OdpsLogicalTableScan is rejected
    // here, although the operand accepts every TableScan.
    TableScan tableScan = call.rel(1);
    if (tableScan instanceof OdpsLogicalTableScan) {
      OdpsLogicalTableScan lTableScan = (OdpsLogicalTableScan) tableScan;
      OdpsTable table = ((OdpsRelOptTable)lTableScan.getTable()).getTable();
      return OdpsRelOptUtils.isCFileOrOrcOnPangu(table);
    }
    return false;
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    AdhocSink tableSink = call.rel(0);
    TableScan tableScan = call.rel(1);
    // Only the convention trait changes; the other traits of the scan and sink are kept, and the
    // sink keeps its fields and seq.
    RelTraitSet scanTraits = tableScan.getTraitSet().replace(OdpsRel.CONVENTION);
    OdpsPhysicalLocalTableScan newTableScan = new OdpsPhysicalLocalTableScan(tableScan.getCluster(),
      scanTraits, tableScan.getTable());

    RelTraitSet sinkTraits = tableSink.getTraitSet().replace(OdpsRel.CONVENTION);
    OdpsPhysicalAdhocSink newSink = OdpsPhysicalAdhocSink.create(sinkTraits,
        newTableScan, tableSink.getFields(), tableSink.getSeq());
    call.transformTo(newSink);
  }
}

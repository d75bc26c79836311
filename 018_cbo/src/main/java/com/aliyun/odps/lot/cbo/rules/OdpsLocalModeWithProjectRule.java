/*
 * Rewrites an ad hoc sink over a plain projection over a table scan into a physical plan that
 * reads the table locally. The rule matches only when the table passes
 * OdpsLocalModeRule.isCFileTable and the projection passes OdpsLocalModeRule.isNaiveProject.
 * Unlike the limit variant, matches() does not check session mode.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.core.AdhocSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalAdhocSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalLocalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalProject;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableScan;

public class OdpsLocalModeWithProjectRule extends OdpsRelOptRule {

  public static final OdpsLocalModeWithProjectRule INSTANCE = new OdpsLocalModeWithProjectRule();

  /**
   * The operand tree is AdhocSink over Project over TableScan, all in Convention.NONE, and the
   * scan must have no inputs.
   */
  public OdpsLocalModeWithProjectRule() {
    super(
            operandJ(
                    AdhocSink.class, Convention.NONE, input -> true,
                    operandJ(
                            Project.class, Convention.NONE, t -> true,
                            operandJ(TableScan.class, Convention.NONE, t -> t.getInputs().size() == 0, any())
                    )
            ), "OdpsLocalModeWithProjectRule"
    );
  }

  @Override
  public boolean matches(RelOptRuleCall call) {
    // Here the scan is at index 2 and the project at index 1, because this tree has no Sort level.
    RelNode table = call.rel(2);
    TableScan tableScan = (TableScan) table;
    if (!OdpsLocalModeRule.isCFileTable(tableScan)) {
      return false;
    }
    RelNode project = call.rel(1);
    if (!OdpsLocalModeRule.isNaiveProject((Project) project)) { // 只处理简单 project
      return false;
    }
    return true;
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    AdhocSink tableSink = call.rel(0);
    Project project = call.rel(1);
    TableScan tableScan = call.rel(2);
    OdpsRelOptTable table = (OdpsRelOptTable) tableScan.getTable();
    // Only the convention trait changes; the other scan traits carry over to the local scan.
    RelTraitSet traits = tableScan.getTraitSet().replace(OdpsRel.CONVENTION);

    OdpsPhysicalLocalTableScan localTableScan = new OdpsPhysicalLocalTableScan(tableScan.getCluster(), traits, table);

    OdpsPhysicalProject transformProject =   OdpsPhysicalProject.create(localTableScan, project.getProjects(), project.getRowType());

    RelTraitSet sinkTraitSet = tableSink.getTraitSet().replace(OdpsRel.CONVENTION);
    // The project is placed directly under the sink, and the sink's fields and seq are copied from
    // the logical sink.
    OdpsPhysicalAdhocSink physicalAdhocSink = OdpsPhysicalAdhocSink.create(sinkTraitSet, transformProject, tableSink.getFields(), tableSink.getSeq());
    call.transformTo(physicalAdhocSink);
  }
}

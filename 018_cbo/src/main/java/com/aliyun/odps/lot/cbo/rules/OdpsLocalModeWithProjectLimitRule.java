/*
 * Rewrites a logical plan where an ad hoc sink reads a row limit, over a plain projection, over a
 * table scan, into a physical plan that scans the table locally. The constructor's operand tree
 * requires the limit to have no ordering and no offset other than zero. matches() then rejects
 * tables in session mode, tables that fail OdpsLocalModeRule.isCFileTable, and projections that
 * fail OdpsLocalModeRule.isNaiveProject. onMatch() rebuilds the same four-node chain bottom-up in
 * OdpsRel.CONVENTION and registers the new sink with the planner.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.core.AdhocSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalAdhocSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalLocalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalProject;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalSort;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * desc: AdhocSink 接 Sort(无排序、仅 limit) 接 Project 接 TableScan，转为本地表扫描的物理计划
 */
public class OdpsLocalModeWithProjectLimitRule extends OdpsRelOptRule {

  /**
   * Shared instance; the constructor holds no state, so one object can be registered with a
   * planner.
   */
  public static final OdpsLocalModeWithProjectLimitRule INSTANCE = new OdpsLocalModeWithProjectLimitRule();

  public OdpsLocalModeWithProjectLimitRule() {
    // The operand tree is AdhocSink over Sort over Project over TableScan, all in Convention.NONE;
    // the Sort must have no field collations and a literal fetch, and its offset must be null or a
    // literal equal to 0, so a LIMIT with a nonzero OFFSET never matches.
    super(
        operandJ(
            AdhocSink.class, Convention.NONE, input -> true,
            operandJ(
                Sort.class, Convention.NONE,
                input -> input.getCollation().getFieldCollations().isEmpty() &&
                         RexUtil.isLiteral(input.fetch, false) &&
                         (input.offset == null || (RexUtil.isLiteral(input.offset, false) && ((Long) OdpsRelOptUtils.getLiteralPrimitive((RexLiteral) input.offset)).longValue() == 0L)),
                operandJ(
                    Project.class, Convention.NONE, t -> true,
                    operandJ(TableScan.class, Convention.NONE, t -> t.getInputs().size() == 0, any())
                )
            )
        ), "OdpsLocalModeWithProjectLimitRule"
    );
  }

  @Override
  public boolean matches(RelOptRuleCall call) {
    // call.rel indices follow operand depth: 0 is the sink, 1 the sort, 2 the project, 3 the scan.
    RelNode table = call.rel(3);
    TableScan tableScan = (TableScan) table;
    OdpsRelOptTable odpsTable = (OdpsRelOptTable) tableScan.getTable();
    if (odpsTable.isInSessionMode()) {
      return false;
    }

    if (!OdpsLocalModeRule.isCFileTable(tableScan)) {
      return false;
    }
    RelNode project = call.rel(2);
    if (!OdpsLocalModeRule.isNaiveProject((Project) project)) { // 只处理简单 project
      return false;
    }
    return true;
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    AdhocSink tableSink = call.rel(0);
    Sort sort = call.rel(1);
    Project project = call.rel(2);
    TableScan tableScan = call.rel(3);
    RexBuilder rexBuilder = tableSink.getCluster().getRexBuilder();
    OdpsRelOptTable table = (OdpsRelOptTable) tableScan.getTable();
    RelTraitSet traits = tableScan.getTraitSet().replace(OdpsRel.CONVENTION);
    // The local scan keeps the original table and the scan's traits, with only the convention
    // swapped to OdpsRel.CONVENTION.
    OdpsPhysicalLocalTableScan localTableScan = new OdpsPhysicalLocalTableScan(tableScan.getCluster(), traits, table);

    // The project's expressions and row type are reused unchanged, so field indexes still line up
    // with the scan's row type.
    OdpsPhysicalProject transformProject =   OdpsPhysicalProject.create(localTableScan, project.getProjects(), project.getRowType());

    // The fetch literal is rebuilt as a non-nullable BIGINT; for example LIMIT 10 becomes the
    // BIGINT literal 10 with NOT NULL.
    Long fetch = (Long) OdpsRelOptUtils.getLiteralValue((RexLiteral) sort.fetch);
    RelDataTypeFactory typeFactory = rexBuilder.getTypeFactory();
    RelDataType type = typeFactory.createSqlType(SqlTypeName.BIGINT);
    type = typeFactory.createTypeWithNullability(type, false);
    RexNode newFetch = rexBuilder.makeLiteral(fetch, type, false);

    // The new sort only limits rows, so distribution is ANY and collation EMPTY.
    RelTraitSet sortTraitSet = sort.getTraitSet()
        .replace(OdpsRelDistributions.ANY)
        .replace(OdpsRelCollations.EMPTY)
        .replace(OdpsRel.CONVENTION);

    // Offset is passed as null, which is allowed because the operand only admits an offset that is
    // null or zero.
    OdpsPhysicalSort newSort = new OdpsPhysicalSort(sort.getCluster(), sortTraitSet, transformProject, OdpsRelCollations.EMPTY, null, newFetch);
    RelTraitSet sinkTraitSet = tableSink.getTraitSet().replace(OdpsRel.CONVENTION);
    // The physical sink keeps the logical sink's fields and seq, so its output matches the sink it
    // replaces.
    OdpsPhysicalAdhocSink physicalAdhocSink = OdpsPhysicalAdhocSink.create(sinkTraitSet, newSort, tableSink.getFields(), tableSink.getSeq());
    call.transformTo(physicalAdhocSink);
  }
}

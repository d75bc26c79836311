/*
 * Turns an adhoc sink over a pure limit over a table scan into a local-mode physical plan: a local
 * table scan, a physical sort that only applies the fetch, and a physical adhoc sink. The operand
 * predicates admit only sorts without field collations whose fetch is a literal and whose offset
 * is absent or a literal zero, over scans with no inputs. matches further requires a logical ODPS
 * scan, not in session mode, whose table passes isCFileOrOrcOnPangu. onMatch relies on that check
 * when it takes the scan as an OdpsLogicalTableScan.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.core.AdhocSink;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalAdhocSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalLocalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalSort;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.type.OdpsTable;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.type.SqlTypeName;

public class OdpsLocalModeWithLimitRule extends OdpsRelOptRule {

  public static final OdpsLocalModeWithLimitRule INSTANCE = new OdpsLocalModeWithLimitRule();

  public OdpsLocalModeWithLimitRule() {
    // Because && binds tighter than ||, the offset part reads as: no offset, or a literal offset
    // equal to 0.
    super(
        operandJ(AdhocSink.class, Convention.NONE, input -> true,
            operandJ(Sort.class, Convention.NONE,
                input -> input.getCollation().getFieldCollations().isEmpty() &&
              RexUtil.isLiteral(input.fetch, false) &&
              (input.offset == null || RexUtil.isLiteral(input.offset, false)
              && ((Long) OdpsRelOptUtils.getLiteralPrimitive((RexLiteral) input.offset) == 0)),
          operandJ(TableScan.class, Convention.NONE, input -> input.getInputs().size()==0, any()))
        ),
        "OdpsLocalModeWithLimitRule"
    );
  }

  @Override
  public boolean matches(RelOptRuleCall call) {
    // Index 2 is the TableScan operand, under the sink at 0 and the sort at 1.
    TableScan tableScan = call.rel(2);
    if (tableScan instanceof OdpsLogicalTableScan) {
      OdpsLogicalTableScan lTableScan = (OdpsLogicalTableScan) tableScan;
      if (((OdpsRelOptTable)lTableScan.getTable()).isInSessionMode()) {
        return false;
      }
      OdpsTable table = ((OdpsRelOptTable)lTableScan.getTable()).getTable();
      return OdpsRelOptUtils.isCFileOrOrcOnPangu(table);
    }
    return false;
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    AdhocSink tableSink = call.rel(0);
    Sort sort = call.rel(1);
    OdpsLogicalTableScan tableScan = call.rel(2);
    // A positive offset leaves the plan unchanged, since the new physical sort carries no offset.
    if (sort.offset != null) {
      Long offset = (Long) OdpsRelOptUtils.getLiteralValue((RexLiteral) sort.offset);
      if (offset > 0) {
        return;
      }
    }
    Long limit = (Long) OdpsRelOptUtils.getLiteralValue((RexLiteral) sort.fetch);
    RelTraitSet scanTraits = tableScan.getTraitSet()
        .replace(OdpsRel.CONVENTION);
    OdpsPhysicalLocalTableScan newTableScan = new OdpsPhysicalLocalTableScan(tableScan.getCluster(),
      scanTraits, tableScan.getTable());

    // The limit is rebuilt as a non-null BIGINT literal; for LIMIT 100 the new fetch is the
    // literal 100 of that type.
    RexBuilder rexBuilder = tableScan.getCluster().getRexBuilder();
    RelDataTypeFactory typeFactory = rexBuilder.getTypeFactory();
    RelDataType type = typeFactory.createSqlType(SqlTypeName.BIGINT);
    type = typeFactory.createTypeWithNullability(type, false);
    RexNode fetch = rexBuilder.makeLiteral(limit, type, false);
    // The new sort needs no particular order or distribution, so ANY and EMPTY replace those
    // traits along with the convention.
    RelTraitSet sortTraits = sort.getTraitSet()
        .replace(OdpsRelDistributions.ANY)
        .replace(OdpsRelCollations.EMPTY)
        .replace(OdpsRel.CONVENTION);
    // The offset argument is null, so an offset of zero is dropped rather than carried over.
    OdpsPhysicalSort limitSort = new OdpsPhysicalSort(
        sort.getCluster(),
        sortTraits,
        newTableScan,
        OdpsRelCollations.EMPTY,
        null,
        fetch);

    // As with the scan, only the convention changes, and the sink keeps its fields and seq over
    // the new limit sort.
    RelTraitSet sinkTraits = tableSink.getTraitSet()
        .replace(OdpsRel.CONVENTION);
    OdpsPhysicalAdhocSink newSink = OdpsPhysicalAdhocSink.create(sinkTraits,
        limitSort, tableSink.getFields(), tableSink.getSeq());
    call.transformTo(newSink);
  }
}

/*
 * Pushes Filter conjuncts beneath a TableFunctionScan into its single input when they are
 * deterministic and reference only the scan's leading columns. Those leading columns are treated
 * as coming from the input, and the rest as the outputs of the functions wrapped in the scan's
 * call. The pushed condition is first built against scan column indices and then remapped to input
 * columns through the scan's column mappings by shuttle. The scan is rebuilt with its call,
 * element type, row type and mappings unchanged, and any leftover conjuncts are ANDed into a
 * Filter on top.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;

/**
 * Rule instance that runs the two-stage split and rebuilds the scan as described above.
 */
public class OdpsFilterTableFunctionScanRule extends OdpsRelOptRule {

  public static final OdpsFilterTableFunctionScanRule INSTANCE =
      new OdpsFilterTableFunctionScanRule();

  public OdpsFilterTableFunctionScanRule() {
    super(
        operand(Filter.class,
            Convention.NONE,
            filter -> true,
            operand(TableFunctionScan.class,
                Convention.NONE,
                scan -> true,
                any())),
        null);
  }

  /**
   * Marks the leading columns as pushable. For example, with 5 scan fields and wrapped functions
   * producing 2 fields in total, bits {0,1,2} are set, so a conjunct on $4 stays behind.
   */
  private Pair<RexNode, RexNode> computePushdownPred(RexBuilder rexBuilder, TableFunctionScan scan, RexNode rexNode) {
    ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
    RexCall rexCall = (RexCall) scan.getCall();
    // The scan's operator must be a WrapApplySqlFunction, whose getFunctions lists the wrapped
    // calls whose field counts are summed below.
    assert (rexCall.getOperator() instanceof OdpsSqlFunction.WrapApplySqlFunction);
    Iterable<RexNode> calls = ((OdpsSqlFunction.WrapApplySqlFunction) rexCall.getOperator()).getFunctions();

    int totalField=0;
    for(RexNode tmpRexNode: calls){
      totalField += tmpRexNode.getType().getFieldCount();
    }

    // 只有来自输入的列可以下推
    int inputFieldCnt = scan.getRowType().getFieldCount() - totalField;
    for (int i = 0; i < inputFieldCnt; i++) {
      builder.set(i);
    }
    return OdpsRelOptUtils.extractInterestedPred(scan.getCluster(), rexNode, new OdpsRelOptUtils.PushdownPredRexNodeChecker(builder.build()));
  }

  public void onMatch(RelOptRuleCall call) {
    final Filter filter = call.rel(0);
    final TableFunctionScan scan = call.rel(1);

    final RexBuilder rexBuilder = call.builder().getRexBuilder();
    // The first split keeps only deterministic conjuncts as candidates; computePushdownPred then
    // filters those by column.
    Pair<RexNode, RexNode> splitedPreds = OdpsRelOptUtils.extractInterestedPred(filter.getCluster(),
        filter.getCondition(), OdpsRelOptUtils.DETERMINISTIC_FUNCTION_CHECKER);

    RexNode pushedFilter = splitedPreds.getKey();
    RexNode restFilter = splitedPreds.getValue();
    if (pushedFilter == null) {
      return;
    }
    Pair<RexNode, RexNode> pushedUnderScanPreds = computePushdownPred(rexBuilder, scan, pushedFilter);
    // Deterministic conjuncts that all touch function outputs leave nothing to push.
    if (pushedUnderScanPreds.getKey() == null) { // 下推不了
      return;
    }

    // This filter still uses scan output indices, so the shuttle on the next line rewrites them to
    // the input's columns.
    RelNode rel = call.builder()
        .push(scan.getInput(0))
        .filter(pushedUnderScanPreds.getKey())
        .build();
    // 按列映射把pushedUnderScanPreds.getKey()中的列映射到输入列
    rel = rel.accept(shuttle(scan.getInput(0), call.builder().getRexBuilder(), scan.getColumnMappings()));
    // With no remainder from either split, the top Filter is dropped and the new scan takes the
    // filter's trait set.
    if (pushedUnderScanPreds.getValue() == null && restFilter == null) { // LogicalFilter可以直接不要啦
      rel = scan.copy(filter.getTraitSet(), ImmutableList.of(rel), scan.getCall(), scan.getElementType(), scan.getRowType(), scan.getColumnMappings());
      call.transformTo(rel);
    } else { // 需要保留LogicalFilter
      rel = scan.copy(scan.getTraitSet(), ImmutableList.of(rel), scan.getCall(), scan.getElementType(), scan.getRowType(), scan.getColumnMappings());
      List<RexNode> filters = Lists.newArrayList();
      if (pushedUnderScanPreds.getValue() != null) {
        filters.add(pushedUnderScanPreds.getValue());
      }
      if (restFilter != null) {
        filters.add(restFilter);
      }
      // Leftovers from both splits are merged into one condition with makePredicate.
      rel = filter.copy(filter.getTraitSet(), rel, OdpsRelOptUtils.makePredicate(rexBuilder, filters));
      call.transformTo(rel);
    }

  }

  /**
   * For each input reference, scans every mapping for one whose output column equals the reference
   * index and uses its input column; the last match wins. For example, a mapping from input 0 to
   * output 2 turns $2 into $0. The assert fires when no mapping matches.
   */
  private static RexShuttle shuttle(RelNode input, RexBuilder inRexBuilder, Set<RelColumnMapping> columnMappingSet) {
    final RexBuilder rexBuilder = inRexBuilder;
    return new RexShuttle() {
      @Override
      public RexNode visitInputRef(RexInputRef ref) {
        int index = -1;
        for (RelColumnMapping relColumnMapping : columnMappingSet) {
          if (relColumnMapping.iOutputColumn == ref.getIndex()) {
            index = relColumnMapping.iInputColumn;
          }
        }
        assert index != -1;
        return rexBuilder.makeInputRef(input, index);
      }
    };
  }
}

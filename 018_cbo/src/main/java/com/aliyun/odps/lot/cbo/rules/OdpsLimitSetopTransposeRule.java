/*
 * Pushes a limit through UNION ALL by adding, under the union, a limit on each input that may
 * return more rows than needed. It keeps the original sort on top to apply the final offset and
 * fetch. Each pushed sort has offset 0, a fetch equal to the top fetch plus offset, and the top
 * sort's collation, so every branch still supplies the rows the top sort could pick.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.SetOp;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.tools.RelBuilder;

/**
 *将limit推到union all的各个输入下方
 */
public class OdpsLimitSetopTransposeRule extends OdpsRelOptRule {
  public static final OdpsLimitSetopTransposeRule INSTANCE =
      new OdpsLimitSetopTransposeRule();

  protected OdpsLimitSetopTransposeRule() {
    super(operandJ(
        Sort.class,
        Convention.NONE,
        OdpsRelOptUtils::isLimit,
        operandJ(SetOp.class, Convention.NONE, n -> n.kind == SqlKind.UNION && n.all, any()))
    );
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Sort sort = (Sort) call.rel(0);
    SetOp union = (SetOp) call.rel(1);
    List<RelNode> inputs = union.getInputs();
    RexLiteral fetch = (RexLiteral) sort.fetch;
    assert (fetch != null);
    long f = (Long) OdpsRelOptUtils.getLiteralPrimitive(fetch);
    RexLiteral offset = (RexLiteral) sort.offset;
    if (offset != null) {
      f += (Long) OdpsRelOptUtils.getLiteralPrimitive(offset);
    }

    RelBuilder builder = call.builder();
    RelMetadataQuery mq = OdpsRelMetadataQuery.instance();
    List<RelNode> newInputs = Lists.newArrayList();

    boolean changed = false;
    // An input whose max row count is known and at most f stays unchanged, while an unknown (null)
    // count is treated as possibly larger and gets a limit. For example, LIMIT 10 OFFSET 5 over
    // one input of at most 3 rows and one of unknown size leaves the first alone and wraps the
    // second in a limit of 15.
    for (RelNode i : inputs) {
      Double max = mq.getMaxRowCount(i);
      if(max != null && max <= f) {
        newInputs.add(i);
        continue;
      }
      newInputs.add(
          OdpsRelFactories.ODPS_LOGICAL_SORT_FACTORY.createSort(
              i,
              sort.collation,
              OdpsRelDistributions.ANY,
              builder.literal(0),
              builder.literal(f)
          )
      );
      changed = true;
    }

    // No input wrapped means the result would equal the current plan, so no transform is
    // registered.
    if (!changed) {
      return;
    }
    RelNode newTop = union.copy(union.getTraitSet(), newInputs);
    newTop = sort.copy(sort.getTraitSet(), ImmutableList.of(newTop));
    call.transformTo(newTop);
  }
}

/*
 * Pushes a pure limit (a sort with no collation and a literal fetch) below a multi-way join, onto
 * the inputs whose rows outer joins keep. onMatch walks the join items in order to collect those
 * input indexes. It adds a limit on each collected input that may return more rows than needed,
 * then re-creates the join and the original top sort over the new inputs. An inner join clears the
 * collected list, so a chain that ends in an inner join is left alone.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.tools.RelBuilder;

/**
 *　核心有以下点：
 *1. 对于inner join不做仍sort到下层，因为基本没有什么用处
 */
public class OdpsLimitMultiJoinTransposeRule extends OdpsRelOptRule {

  public static final OdpsLimitMultiJoinTransposeRule INSTANCE =
      new OdpsLimitMultiJoinTransposeRule();

  public OdpsLimitMultiJoinTransposeRule() {
    super(operandJ(
        Sort.class,
        Convention.NONE,
        sort ->
            sort != null && sort.collation == OdpsRelCollations.EMPTY
                && sort.fetch instanceof RexLiteral,
        operand(OdpsMultiJoin.class, any())
    ));
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Sort topSort = (Sort) call.rel(0);
    OdpsMultiJoin join = (OdpsMultiJoin) call.rel(1);
    // Lower inputs must keep enough rows for the top offset to skip, so the pushed fetch is fetch
    // plus offset: LIMIT 10 OFFSET 5 gives 15.
    long fetch = (Long) OdpsRelOptUtils.getLiteralPrimitive((RexLiteral) topSort.fetch);
    RexLiteral offset = (RexLiteral) topSort.offset;
    if (offset != null) {
      fetch += (Long) OdpsRelOptUtils.getLiteralPrimitive(offset);
    }

    // Item i joins input i + 1 to the inputs before it. FULL keeps both sides, RIGHT keeps only
    // the new input, and LEFT adds input 0 only as the first item. For example, items LEFT, FULL
    // give [0, 2], RIGHT, LEFT give [1], and LEFT, INNER give an empty list.
    List<Integer> rowCntMaker = Lists.newArrayList();
    for (Ord<OdpsJoinItem> joinItem : Ord.zip(join.getJoinItems())) {
      switch (joinItem.e.getJoinType()) {
        case INNER: {
          rowCntMaker.clear();
          break;
        }
        case FULL: {
          if (joinItem.i == 0) {
            rowCntMaker.add(0);
          }
          rowCntMaker.add(joinItem.i + 1);
          break;
        }
        case RIGHT: {
          rowCntMaker.clear();
          rowCntMaker.add(joinItem.i + 1);
          break;
        }
        case LEFT: {
          if (joinItem.i == 0) {
            rowCntMaker.add(0);
          }
          break;
        }
        default:
      }
    }

    if (rowCntMaker.size() == 0) {
      return;
    }

    List<RelNode> newInput = Lists.newArrayList(join.getInputs());
    OdpsRelMetadataQuery omq = OdpsRelMetadataQuery.instance();
    boolean hasPushed = false;
    RelBuilder builder = call.builder();
    for (Integer l : rowCntMaker) {
      // An input that can never yield more than fetch rows gains nothing from a limit, so it is
      // skipped.
      if (omq.getMaxRowCount(join.getInput(l)) <= fetch) {
        continue;
      }
      hasPushed = true;
      RelNode bottomSort = OdpsRelFactories.ODPS_LOGICAL_SORT_FACTORY.createSort(
          join.getInput(l),
          topSort.getCollation(),
          OdpsRelDistributions.ANY,
          builder.literal(0),
          builder.literal(fetch)
      );
      newInput.set(l, bottomSort);
    }
    // With no input wrapped, the plan would be unchanged, so nothing is handed to the planner.
    if (!hasPushed) {
      return;
    }

    OdpsMultiJoin newJoin = (OdpsMultiJoin)join.copy(
        join.getLeftMostParentJoinKeys(),
        join.getJoinItems(),
        newInput,
        join.getRowType()
    );
    Sort newTopSort = (Sort)topSort.copy(topSort.getTraitSet(), ImmutableList.of(newJoin));
    call.transformTo(newTopSort);
  }
}

/*
 * Estimates row counts for multi-way joins, ODPS and plain Calcite aggregates, and filters. SOURCE
 * registers one instance for the ROW_COUNT method, so Calcite picks the getRowCount overload
 * matching each node's type. The join estimate multiplies the input row counts, divides by key
 * NDVs from getInputNDV and scales by the combined selectivity of the collected filters. The
 * aggregate estimates start from the distinct row count of the group key and fall back to fixed
 * ratios when it is unknown.
 */
package com.aliyun.odps.lot.cbo.rel.metadata.complete;

import com.aliyun.odps.lot.cbo.rel.OdpsFilter;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsPredicateSelectivityEstimator;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMdRowCountBase;
import com.aliyun.odps.lot.cbo.rel.odps.AbstractAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.util.BuiltInMethod;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.NumberUtil;

public class OdpsCompleteRelMdRowCount extends OdpsRelMdRowCountBase {

  public static final RelMetadataProvider SOURCE = ReflectiveRelMetadataProvider
      .reflectiveSource(BuiltInMethod.ROW_COUNT.method, new OdpsCompleteRelMdRowCount());

  /**
   * Shifts the join keys by leftFieldCount into the input's own field positions and keeps only
   * plain input references; other expressions add no bit. An unknown distinct count becomes 2.0,
   * so the caller always gets a positive, finite divisor.
   */
  private Double getInputNDV(RelMetadataQuery mq, List<RexNode> joinKeys, int leftFieldCount,
                             RelNode input) {

    List<RexNode> joinInputRefs = OdpsRelOptUtils.getRealInputRefList(joinKeys, leftFieldCount);
    ImmutableBitSet.Builder joinKeysBuilder = ImmutableBitSet.builder();
    for (RexNode rex : joinInputRefs) {
      if (rex instanceof RexInputRef) {
        joinKeysBuilder.set(((RexInputRef) rex).getIndex());
      }
    }

    Double distinctRowCount = mq.getDistinctRowCount(input, joinKeysBuilder.build(), null);
    if (distinctRowCount == null) {
      distinctRowCount = 2.0;
    }

    return distinctRowCount;
  }

  @Override
  public Double getRowCount(OdpsMultiJoin rel, RelMetadataQuery mq) {
    RexBuilder rexBuilder = rel.getCluster().getRexBuilder();

    /**
     * fRC = last_input_rc * (fft1 * rcright1) * (fft2 * rcright2/NDV2) * ..../NDV(k+1)
     *     = \mul rcright<i> / product(NDV(i)[i=2..k+1]) * last_input_rc * \mul fft1
     */

    //fRC = last_input_rc * (fft_sel*(rcright1/NDV(r1)) * (fft_sel * rcright2/NDV{r2}.... /NDV(k+1)
    List<RexNode> filters = Lists.newArrayList();
    // All NDVs but the smallest go into productNDV. For NDVs 10, 4 and 20: at 4, productNDV
    // becomes 10 and smallestNDV becomes 4; at 20, productNDV becomes 200. The smallest NDV is
    // never divided out.
    double productNDV = 1.0;
    double productRowCount = 1.0;
    double smallestNDV = -1;

    // Total field count of the inputs already handled. It is raised only after an input's NDV is
    // computed, so each input's join keys are shifted by the width of the inputs before it.
    int leftFieldCount = 0;
    for (int i = 0; i < rel.getJoinItems().size(); ++i) {
      // Input 0 has no join item of its own, so it is counted when the first item is reached,
      // using the left-most parent's join keys.
      if (i == 0) {
        double rowCount = mq.getRowCount(rel.getInput(0));
        productRowCount = productRowCount * rowCount;
        //0 is level-0 NDV
        double ndv = getInputNDV(mq, rel.getLeftMostParentJoinKeys(), leftFieldCount,
                                 rel.getInput(0));
        smallestNDV = ndv;
        leftFieldCount += rel.getInput(0).getRowType().getFieldCount();
      }
      OdpsJoinItem joinItem = rel.getJoinItems().get(i);

      // A semi-join adds only its condition as a filter and leaves the row and NDV products
      // unchanged. Its fields still advance leftFieldCount so that later key offsets stay right.
      if (joinItem.getSemiJoinType() != null) {
        filters.add(joinItem.getCondition());
        leftFieldCount += rel.getInput(joinItem.getParent()).getRowType().getFieldCount();
      } else {
        //level-k, NDV_l join with level-(k+1), the smaller NDV, the larger RC
        //so always use smaller NDV here
        RelNode input = rel.getInput(joinItem.getParent());
        double rowCount = mq.getRowCount(input);
        double ndv = getInputNDV(mq, joinItem.getJoinKeys(), leftFieldCount, input);
        productRowCount *= rowCount;
        if (ndv < smallestNDV) {
          productNDV *= smallestNDV;
          smallestNDV = ndv;
        } else {
          productNDV *= ndv;
        }

        filters.addAll(joinItem.getLeftFilter());
        filters.addAll(joinItem.getRightFilter());
        filters.addAll(joinItem.getNonEqualExprs());
        leftFieldCount += input.getRowType().getFieldCount();
      }
    }

    // A single filter is estimated directly. Several filters are ANDed and unflattened first.
    // Passing null for the input and query means no input statistics are used. Example: inputs of
    // 1000 and 500 rows with NDVs 50 and 100 give 500000 / 100 = 5000 rows times the selectivity.
    double selectivity = 1.0;
    if (filters.size() > 0) {
      if (filters.size() == 1) {
        selectivity = OdpsPredicateSelectivityEstimator.estimateSelectivity(
            filters.get(0), null, null);
      } else {
        RexNode rexCall = rexBuilder.makeCall(SqlStdOperatorTable.AND, filters);
        RexNode rexCallUnflatten = OdpsRelOptUtils.unflatten(rexCall);
        selectivity = OdpsPredicateSelectivityEstimator
            .estimateSelectivity(rexCallUnflatten, null, null);
      }
    }
    return productRowCount / productNDV * selectivity;
  }

  /**
   * The result is multiplied by the number of grouping sets when indicator is set, and by 1
   * otherwise. An empty group key counts as one distinct value.
   */
  public Double getRowCount(AbstractAggregate rel, RelMetadataQuery mq) {
    ImmutableBitSet groupKey = rel.getGroupSet();
    Double dRowCount = mq.getRowCount(rel.getInput());
    int groups = rel.indicator ? rel.getGroupSets().size() : 1;
    Double dNdv;
    if (groupKey.isEmpty()) {
      dNdv = 1d;
    } else {
      dNdv = mq.getDistinctRowCount(rel.getInput(), groupKey, null);
    }

    double rc;
    switch (rel.getPhase()) {
      case DEDUP:
      case PARTIAL:
        if (dNdv == null) {
          rc = dRowCount * 0.64;
        } else {
          // Each batch of distance rows, which is the rows per instance capped at 100000, emits at
          // most min(distance, NDV) rows. Example: 1000000 rows, parallelism 4 and NDV 1000 give
          // distance 100000 and rcBatch 1000, so rc = 1000 * 1000000 / 100000 = 10000.
          int parallelism = OdpsRelOptUtils.guessParallelism(rel);
          //assuming rows are already sorted by GroupBy keys
          final Double distance = Math.min(100000, dRowCount / parallelism);
          final Double rcBatch = Math.min(distance, dNdv);
          rc = (rcBatch * dRowCount / distance);
        }
        break;
      case FINAL:
        // With no NDV, ONE keeps a quarter of the input. TWO and THREE divide that quarter by 0.64
        // and by 0.4096 (0.64 squared). For 1000 rows that gives 250, about 391 and about 610. Any
        // other method throws.
        if (dNdv == null) {
          switch (rel.getMethod()){
            case ONE:
              rc = dRowCount * 0.25;
              break;
            case TWO:
              rc = (dRowCount * 0.25) / 0.64;
              break;
            case THREE:
              rc = (dRowCount * 0.25) / 0.4096;
              break;
            default: throw new UnsupportedOperationException();
          }
        } else {
          rc = dNdv;
        }
        break;
      default:
        throw new UnsupportedOperationException();
    }
    return rc * groups;
  }

  /**
   * An empty group key yields one row. An unknown or overflowing NDV yields a quarter of the
   * input. Otherwise the NDV is used, capped at the input row count.
   */
  public Double getRowCount(Aggregate rel, RelMetadataQuery mq) {
    ImmutableBitSet groupKey = rel.getGroupSet();
    if (groupKey.cardinality() == 0) {
      return 1d;
    }
    Double distinctRowCount = mq.getDistinctRowCount(rel.getInput(), rel.getGroupSet(), null);
    if (distinctRowCount == null || distinctRowCount >= Double.MAX_VALUE) {
      return mq.getRowCount(rel.getInput()) / 4;
    }

    return Math.min(distinctRowCount, mq.getRowCount(rel.getInput()));
  }

  /**
   * A selectivity stored on an OdpsFilter is used only if it lies within [0, 1]. Otherwise the -1
   * sentinel triggers an estimate from the condition, this time with the input and query
   * available.
   */
  @Override
  public Double getRowCount(Filter rel, RelMetadataQuery mq) {
    double selectivity = -1;
    if (rel instanceof OdpsFilter) {
      OdpsFilter f = (OdpsFilter) rel;
      if (f.getSelectivity() != null && f.getSelectivity() >= 0.0
          && f.getSelectivity() <= 1.0) {
        selectivity = f.getSelectivity();
      }
    }
    if (selectivity < 0) {
      selectivity = OdpsPredicateSelectivityEstimator.estimateSelectivity(
          rel.getCondition(), rel.getInput(), mq);
    }
    return NumberUtil.multiply(selectivity, mq.getRowCount(rel.getInput()));
  }
}

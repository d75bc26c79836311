/*
 * Estimates output row counts for planner nodes. Calcite's metadata dispatch picks one getRowCount
 * overload per node class, and the inherited RelMdRowCount handlers cover the other types. Each
 * overload asks the RelMetadataQuery for its inputs' counts, which recurses down the plan, then
 * scales them. Filters and semi-joins are scaled by a selectivity from
 * OdpsPredicateSelectivityEstimator, joins by the product of input counts and condition
 * selectivity, and limited reads, writes and sorts by clamping to the limit. In the Filter,
 * SemiJoin, Sort and Expand paths a null input count gives a null result.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.rel.core.UserDefinedJoin;
import com.aliyun.odps.lot.cbo.rel.odps.AbstractQueryableTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsExpand;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.UserDefinedMultiJoin;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.SemiJoin;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelMdRowCount;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.MultiJoin;
import org.apache.calcite.rex.RexDynamicParam;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.NumberUtil;
import org.apache.calcite.util.Util;

public abstract class OdpsRelMdRowCountBase extends RelMdRowCount {

    @Override
    public Double getRowCount(Filter rel, RelMetadataQuery mq) {
        // Output is input rows times the predicate's selectivity, and NumberUtil.multiply yields
        // null if either factor is null. Example: selectivity 0.25 over 1000 input rows gives 250.
        double selectivity = OdpsPredicateSelectivityEstimator.estimateSelectivity(rel.getCondition(),rel.getInput(),mq);
        return NumberUtil.multiply(selectivity, mq.getRowCount(rel.getInput()));
    }

    /**
     * A positive limit caps the input count, so limit 100 over 50 rows gives 50. A zero or
     * negative limit means no cap, and the input count passes through.
     */
    public Double getRowCount(OdpsPhysicalStreamlineRead rel, RelMetadataQuery mq) {
        long limit = rel.getLimit();
        if (limit > 0) {
            return Math.min(limit, mq.getRowCount(rel.getInput()));
        } else {
            return mq.getRowCount(rel.getInput());
        }
    }

    /**
     * The limit applies per split, so the cap is limit times the split count. 512 is used when
     * splitCount is null or not positive. Example: limit 10 with 4 splits caps at 40 rows.
     */
    public Double getRowCount(OdpsPhysicalStreamlineWrite rel, RelMetadataQuery mq) {
        long limit = rel.getLimit();
        if (limit > 0) {
            Integer splits = mq.splitCount(rel);
            if (splits == null || splits <= 0) {
                splits = 512;
            }
            return Math.min(limit * splits, mq.getRowCount(rel.getInput()));
        } else {
            return mq.getRowCount(rel.getInput());
        }
    }

    /**
     * Starts from the first input's rows. For each join item it multiplies by its parent's rows
     * and by the selectivity of its condition, which is estimated with no input or metadata
     * context.
     */
    @Deprecated
    @SuppressWarnings("all")
    public Double getRowCount(OdpsMultiJoin rel, RelMetadataQuery mq) {
        double product = mq.getRowCount(rel.getInput(0));
        for (OdpsJoinItem joinItem : rel.getJoinItems()) {
            product *= mq.getRowCount(rel.getItemParent(joinItem))
                    * OdpsPredicateSelectivityEstimator.estimateSelectivity(joinItem.getCondition(),null,null);
        }
        return product;
    }

    /**
     * Cross-product of the left and right row counts, scaled by the selectivity of the join
     * condition, which is estimated without input context.
     */
    @Deprecated
    @SuppressWarnings("all")
    public Double getRowCount(Join rel, RelMetadataQuery mq) {
        final RelNode left = rel.getLeft();
        final RelNode right = rel.getRight();

        return mq.getRowCount(left) * mq.getRowCount(right)
                * OdpsPredicateSelectivityEstimator.estimateSelectivity(rel.getCondition(),null,null);
    }

    /**
     * Product of all input row counts, scaled by the selectivity of the inner join filter and of
     * the outer-join conditions.
     */
    public Double getRowCount(MultiJoin rel, RelMetadataQuery mq) {
        double product = 1.0;
        for (RelNode input : rel.getInputs()) {
            product *= mq.getRowCount(input);
        }
        // With nullOnEmpty false, an empty list of outer conditions composes to a TRUE literal
        // rather than null. Several conditions are ANDed into one predicate.
        RexNode outerCond = RexUtil.composeConjunction(
                rel.getCluster().getRexBuilder(),
                rel.getOuterJoinConditions(), false);
        return product *
                OdpsPredicateSelectivityEstimator.estimateSelectivity(rel.getJoinFilter(), null, null)*
                OdpsPredicateSelectivityEstimator.estimateSelectivity(outerCond, null, null);
    }

    /**
     * Only input 0 is read, and each of its rows is assumed to yield 5 output rows, so 200 input
     * rows give 1000.
     */
    public Double getRowCount(TableFunctionScan rel, RelMetadataQuery mq) {
        return mq.getRowCount(rel.getInput(0)) * 5;
    }

    /**
     * Uses the subset's best plan once one is chosen, and otherwise the node the subset was
     * created from.
     */
    public Double getRowCount(RelSubset subset, RelMetadataQuery mq) {
        return mq.getRowCount(Util.first(subset.getBest(), subset.getOriginal()));
    }

    /**
     * A semi-join emits only left rows, so the right side's count does not enter the estimate.
     */
    public Double getRowCount(SemiJoin rel, RelMetadataQuery mq) {
        double selectivity = OdpsPredicateSelectivityEstimator.estimateSelectivity(rel.getCondition(),null,null);
        return NumberUtil.multiply(selectivity, mq.getRowCount(rel.getLeft()));
    }

  /**
   * Plain cross-product of the two sides with no selectivity applied, for example 30 × 40 = 1200.
   */
  public Double getRowCount(UserDefinedJoin rel, RelMetadataQuery mq) {
    double left = mq.getRowCount(rel.getLeft());
    double right = mq.getRowCount(rel.getRight());
    return getUserDefineJoinRowCount(left, right);
  }

  /**
   * Fewer than two inputs is rejected. Otherwise the estimate is the product of every input's row
   * count.
   */
  public Double getRowCount(UserDefinedMultiJoin rel, RelMetadataQuery mq) {
    if (rel.getInputs().size() < 2) {
      throw new RuntimeException(
          "UserDefinedJoin supported multi inputs,the inputs is " + rel.getInputs().size());
    }
    List<Double> l = new ArrayList<>();
    for (int i = 0; i < rel.getInputs().size(); i++) {
      l.add(mq.getRowCount(rel.getInput(i)));
    }
    return getUserDefineJoinRowCount(l);
  }

    /**
     * 支持 offset/fetch 为 DYNAMIC_PARAM 的情况
     * 参照自 {@link org.apache.calcite.rel.metadata.RelMdRowCount#getRowCount(Sort, RelMetadataQuery)}
     */
    @SuppressWarnings("all")
    public Double getRowCount(Sort rel, RelMetadataQuery mq) {
        Double rowCount = mq.getRowCount(rel.getInput());
        if (rowCount  == null) {
            return null;
        } else {
            // A dynamic offset is unknown at planning time, so the input count is returned
            // unchanged and fetch is not considered.
            if (rel.offset instanceof RexDynamicParam) {
                return rowCount;
            }
            // A literal offset removes that many rows, floored at zero, so 10 rows with offset 15
            // leave 0.
            int offset = rel.offset == null ? 0 : RexLiteral.intValue(rel.offset);
            rowCount = Math.max(rowCount - offset, 0D);

            if (rel.fetch != null) {
                // A dynamic fetch likewise leaves the post-offset count untouched.
                if (rel.fetch instanceof RexDynamicParam) {
                    return rowCount;
                }
                int limit = RexLiteral.intValue(rel.fetch);
                if (limit < rowCount) {
                    // With SINGLETON distribution the fetch is applied once globally, so the limit
                    // itself is the estimate. Otherwise each split may return up to limit rows.
                    boolean global = rel.getTraitSet().getTrait(
                        RelDistributionTraitDef.INSTANCE).getType() == RelDistribution.Type.SINGLETON;
                    if (global) {
                        return (double) limit;
                    }
                    // Falls back to 512 splits, and the long cast keeps limit × split from
                    // overflowing int. Example: fetch 100 with no split count over 80000 rows
                    // gives min(51200, 80000) = 51200.
                    Integer split = mq.splitCount(rel);
                    if (split == null || split <= 0) {
                        split = 512;
                    }
                    return Math.min((long) limit * split, rowCount);
                } else {
                    return rowCount;
                }
            } else {
                return rowCount;
            }
        }
    }

    /**
     * Each input row is emitted once per projection list, so 1000 rows with 3 lists give 3000.
     */
    public Double getRowCount(OdpsExpand rel, RelMetadataQuery mq) {
        Double rowCount = mq.getRowCount(rel.getInput());
        if (rowCount  == null) {
            return null;
        }
        return rowCount * rel.getProjects().size();
    }

  public static Double getUserDefineJoinRowCount(Double left, Double right) {
    return left * right;
  }

  /**
   * Multiplies all counts starting from 1.0, so an empty list yields 1.0.
   */
  public static Double getUserDefineJoinRowCount(List<Double> rowCounts) {
    Double r = 1d;
    for (Double d : rowCounts) {
      r = r * d;
    }
    return r;
  }

    /**
     * The row count is that of the scan's root plan.
     */
    public Double getRowCount(AbstractQueryableTableScan rel, RelMetadataQuery mq) {
        return mq.getRowCount(rel.getRoot());
    }
}

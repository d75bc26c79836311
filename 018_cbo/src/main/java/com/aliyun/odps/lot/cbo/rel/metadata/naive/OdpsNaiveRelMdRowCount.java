/*
 * Estimates output row counts for Calcite and ODPS plan nodes with fixed rules and constant
 * factors. It is published through SOURCE, which routes each ROW_COUNT request to the getRowCount
 * overload matching the node's class. Most overloads first ask the metadata query for their
 * inputs' counts, then scale, cap, sum or multiply them, so an estimate is built bottom-up through
 * the plan. Filter, join and multi-join paths take selectivity from
 * OdpsPredicateSelectivityEstimator. Some other paths depend on whichever selectivity handler the
 * query is configured with.
 */
package com.aliyun.odps.lot.cbo.rel.metadata.naive;

import com.aliyun.odps.lot.cbo.rel.core.UserDefinedJoin;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsPredicateSelectivityEstimator;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMdRowCountBase;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalSortedAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.UserDefinedMultiJoin;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.adapter.enumerable.EnumerableLimit;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Intersect;
import org.apache.calcite.rel.core.Minus;
import org.apache.calcite.rel.core.SemiJoin;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.util.BuiltInMethod;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.NumberUtil;

public class OdpsNaiveRelMdRowCount extends OdpsRelMdRowCountBase {
  /**
   * Fallback count of ten million. Union and the limit paths use it when an input count is null,
   * Calc returns it as is, and Intersect and Minus use it as the starting upper bound.
   */
  private Double defaultRowCount = 10000000.0;

  /**
   * Reflective dispatch binds ROW_COUNT calls to the most specific getRowCount overload here for
   * the node's class.
   */
  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(
          BuiltInMethod.ROW_COUNT.method, new OdpsNaiveRelMdRowCount());

  /**
   * Starts from zero and sums the input counts, so a union of two inputs of 100 rows each gives
   * 200.
   */
  public Double getRowCount(Union rel, RelMetadataQuery mq) {
    double rowCount = 0D;
    for (RelNode input : rel.getInputs()) {
      Double partialRowCount = mq.getRowCount(input);
      // A null input count trips the assertion when assertions are enabled; otherwise the
      // ten-million default is added in its place.
      if (partialRowCount == null) {
        assert false : "RowCount is not null";
        rowCount += defaultRowCount;
      }
      else{
        rowCount += partialRowCount;
      }
    }

    return rowCount;
  }

  /**
   * Takes the smallest non-null input count, but never more than the default. For inputs of 300
   * and 500 it returns 300; if every input is null it returns 10,000,000.
   */
  public Double getRowCount(Intersect rel, RelMetadataQuery mq) {
    Double rowCount = defaultRowCount;
    for (RelNode input : rel.getInputs()) {
      Double partialRowCount = mq.getRowCount(input);
      // rowCount starts non-null and is only replaced by a non-null smaller value, so it can never
      // become null.
      if (rowCount == null
          || partialRowCount != null
          && partialRowCount < rowCount) {
        rowCount = partialRowCount;
      }
    }

    return rowCount;
  }

  /**
   * Uses the same rule as Intersect: the minimum of the default and every non-null input count.
   */
  public Double getRowCount(Minus rel, RelMetadataQuery mq) {
    Double rowCount = defaultRowCount;
    for (RelNode input : rel.getInputs()) {
      Double partialRowCount = mq.getRowCount(input);
      if (rowCount == null
          || partialRowCount != null
          && partialRowCount < rowCount) {
        rowCount = partialRowCount;
      }
    }

    return rowCount;
  }

  /**
   * Ignores the input and the Calc's own program, and always answers with the default.
   */
  public Double getRowCount(Calc rel, RelMetadataQuery mq) {
    return defaultRowCount;
  }

  @Override
  public Double getRowCount(Sort rel, RelMetadataQuery mq) {
    final Double rowCount = mq.getRowCount(rel.getInput());
    if (rowCount == null) {
      return defaultRowCount;
    }

    // Rows skipped by the offset are subtracted first, with the result clamped at zero. With 100
    // input rows, offset 5 and fetch 10, 95 remain, and the fetch then caps that at 10.
    int offset = rel.offset == null ? 0 : RexLiteral.intValue(rel.offset);
    double result = Math.max(rowCount - offset, 0D);

    if (rel.fetch != null) {
      int limit = RexLiteral.intValue(rel.fetch);
      if (limit < result) {
        return (double) limit;
      }
    }

    return result;
  }

  /**
   * Applies the same offset-then-fetch rule as Sort to the enumerable limit node.
   */
  public Double getRowCount(EnumerableLimit rel, RelMetadataQuery mq) {
    final Double rowCount = mq.getRowCount(rel.getInput());
    if (rowCount == null) {
      return defaultRowCount;
    }

    int offset = rel.offset == null ? 0 : RexLiteral.intValue(rel.offset);
    double result = Math.max(rowCount - offset, 0D);

    if (rel.fetch != null) {
      int limit = RexLiteral.intValue(rel.fetch);
      if (limit < result) {
        return (double) limit;
      }
    }

    return result;
  }

  @Override
  public Double getRowCount(SemiJoin rel, RelMetadataQuery mq) {
    // The left input's row count is scaled by that input's selectivity for a null predicate.
    // NumberUtil.multiply returns null if either factor is null.
    return NumberUtil.multiply(mq.getSelectivity(rel.getLeft(), null), mq.getRowCount(rel.getLeft()));
  }

  public Double getRowCount(Aggregate rel, RelMetadataQuery mq) {
    // With no grouping keys, a global aggregate yields exactly one row.
    if (rel.getGroupSet().cardinality() == 0) {
      return 1.0;
    }
    else {
      // With this package's selectivity handler, an aggregate's selectivity is 0.01, so 5000 input
      // rows give 50.
      return mq.getRowCount(rel.getInput()) * mq.getSelectivity(rel, null);
    }
  }

  public Double getRowCount(TableScan rel, RelMetadataQuery mq) {
    // Delegates to the scan's own estimate.
    return rel.estimateRowCount(mq);
  }

  @Override
  public Double getRowCount(Filter rel, RelMetadataQuery mq) {
    // The filter's own condition is estimated, not a predicate passed in, and the result is scaled
    // by the input count. For example, 0.25 times 400 rows gives 100.
    return NumberUtil.multiply(
        OdpsPredicateSelectivityEstimator.estimateSelectivity(rel.getCondition(), null, null),
        mq.getRowCount(rel.getInput()));
  }

  @Override
  public Double getRowCount(OdpsPhysicalStreamlineRead rel, RelMetadataQuery mq) {
    long limit = rel.getLimit();
    // A limit of -1 means no limit. Otherwise the count is capped by it: a limit of 50 over 200
    // input rows gives 50.
    if (limit != -1) {
      return Math.min(limit*1.0, mq.getRowCount(rel.getInput()));
    }
    else {
      return mq.getRowCount(rel.getInput());
    }
  }

  @Override
  public Double getRowCount(OdpsPhysicalStreamlineWrite rel, RelMetadataQuery mq) {
    // Uses the same -1 / cap rule as the streamline read.
    long limit = rel.getLimit();
    if (limit != -1) {
      return Math.min(limit*1.0, mq.getRowCount(rel.getInput()));
    }
    else {
      return mq.getRowCount(rel.getInput());
    }
  }

  @Override
  public Double getRowCount(OdpsMultiJoin rel, RelMetadataQuery mq) {
    // The first input seeds the product. Each join item then multiplies in its parent's row count
    // and its condition's selectivity. For example, 100 rows joined to a 1000-row parent at
    // selectivity 0.1 gives 10,000.
    double product = mq.getRowCount(rel.getInput(0));
    for (OdpsJoinItem joinItem : rel.getJoinItems()) {
      product *= mq.getRowCount(rel.getItemParent(joinItem))
                 * OdpsPredicateSelectivityEstimator.estimateSelectivity(joinItem.getCondition(), null, null);
    }

    return product;
  }

  public Double getRowCount(OdpsPhysicalHashAggregate rel, RelMetadataQuery mq) {
    ImmutableBitSet groupKey = rel.getGroupSet();
    if (groupKey.cardinality() == 0) {
      return 1.0;
    }
    else {
      // A hash aggregate is assumed to keep one row in five, so 1000 rows give 200.
      return mq.getRowCount(rel.getInput()) / 5;
    }
  }

  public Double getRowCount(OdpsPhysicalSortedAggregate rel, RelMetadataQuery mq) {
    ImmutableBitSet groupKey = rel.getGroupSet();
    if (groupKey.cardinality() == 0) {
      return 1.0;
    }
    else {
      // A sorted aggregate is assumed to keep one row in twenty, so 1000 rows give 50.
      return mq.getRowCount(rel.getInput()) / 20;
    }
  }

  @Override
  public Double getRowCount(UserDefinedJoin rel, RelMetadataQuery mq) {
    double leftProduct = mq.getRowCount(rel.getLeft());
    double rightProduct = mq.getRowCount(rel.getRight());
    // The shared base-class formula combines the two sides' counts.
    return OdpsRelMdRowCountBase.getUserDefineJoinRowCount(leftProduct, rightProduct);
  }

  @Override
  public Double getRowCount(UserDefinedMultiJoin rel, RelMetadataQuery mq) {
    // Fewer than two inputs is rejected with an exception before any counts are fetched.
    if (rel.getInputs().size() < 2) {
      throw new RuntimeException(
        "UserDefinedJoin supported multi inputs,the inputs is " + rel.getInputs().size());
    }

    // Counts are gathered in input order and passed as a list to the base-class formula.
    List<Double> l = new ArrayList<Double>();
    for (int i = 0; i < rel.getInputs().size(); i++) {
      l.add(mq.getRowCount(rel.getInput(i)));
    }

    return OdpsRelMdRowCountBase.getUserDefineJoinRowCount(l);
  }
}// End OdpsNaiveRelMdRowCount.java

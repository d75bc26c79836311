/*
 * Supplies selectivity estimates through Calcite's reflective metadata dispatch. Filters, semi
 * joins and joins are estimated from their own condition, and the predicate argument is ignored.
 * Aggregates get a fixed fraction. Any other node falls back to estimating the predicate that was
 * passed in. Every estimate comes from OdpsPredicateSelectivityEstimator, called with null for its
 * last two arguments.
 */
package com.aliyun.odps.lot.cbo.rel.metadata.naive;

import com.aliyun.odps.lot.cbo.rel.metadata.OdpsPredicateSelectivityEstimator;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.SemiJoin;
import org.apache.calcite.rel.metadata.BuiltInMetadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.BuiltInMethod;

public class OdpsNaiveRelMdSelectivity
    implements MetadataHandler<BuiltInMetadata.Selectivity>  {
  /**
   * Fixed fraction returned for every Aggregate, whatever the predicate. The Aggregate row count
   * in OdpsNaiveRelMdRowCount multiplies input rows by this when this handler is in use, so 10,000
   * rows give 100.
   */
  Double aggregateSelectivity = 0.01;

  final static public RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(
          BuiltInMethod.SELECTIVITY.method, new OdpsNaiveRelMdSelectivity());


  /**
   * Ties this handler to the built-in Selectivity metadata definition, which the reflective
   * provider needs.
   */
  public MetadataDef<BuiltInMetadata.Selectivity> getDef() {
    return BuiltInMetadata.Selectivity.DEF;
  }

  public Double getSelectivity(Filter rel, RelMetadataQuery mq, RexNode predicate) {
    return OdpsPredicateSelectivityEstimator.estimateSelectivity(rel.getCondition(), null, null);
  }

  public Double getSelectivity(SemiJoin rel, RelMetadataQuery mq, RexNode predicate) {
    return OdpsPredicateSelectivityEstimator.estimateSelectivity(rel.getCondition(), null, null);
  }

  public Double getSelectivity(Aggregate rel, RelMetadataQuery mq, RexNode predicate) {
    return aggregateSelectivity;
  }

  public Double getSelectivity(Join rel, RelMetadataQuery mq, RexNode predicate) {
    return OdpsPredicateSelectivityEstimator.estimateSelectivity(rel.getCondition(), null, null);
  }

  /**
   * Catch-all for nodes without a more specific overload; here the caller's predicate is what gets
   * estimated.
   */
  public Double getSelectivity(RelNode rel, RelMetadataQuery mq, RexNode predicate) {
    return OdpsPredicateSelectivityEstimator.estimateSelectivity(predicate, null, null);
  }
}// End OdpsNaiveRelMdSelectivity.java

package com.aliyun.odps.lot.cbo.rel.metadata;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMdSelectivity;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.BuiltInMethod;

/**
 * Selectivity: where Calcite only guesses, the ODPS estimator is used, which knows the distinct
 * values of compared columns.
 */
public class OdpsRelMdSelectivity extends RelMdSelectivity {

  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(BuiltInMethod.SELECTIVITY.method,
          new OdpsRelMdSelectivity());

  @Override
  public Double getSelectivity(RelNode rel, RelMetadataQuery mq, RexNode predicate) {
    // This replaces only the catch-all RelNode overload. Nodes that match a more specific overload
    // of the superclass still go through that overload.
    return OdpsPredicateSelectivityEstimator.estimateSelectivity(predicate, rel, mq);
  }
}

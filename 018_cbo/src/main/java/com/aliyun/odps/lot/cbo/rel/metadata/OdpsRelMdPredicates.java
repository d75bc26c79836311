package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.rel.OdpsSemiJoinType;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalOdpsSemiJoin;

import org.apache.calcite.plan.RelOptPredicateList;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMdPredicates;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.BuiltInMethod;

/**
 * Predicates pulled up through the plan; the ODPS nodes derive from Calcite's core nodes, whose
 * rules apply unchanged, but for the anti join.
 */
public class OdpsRelMdPredicates extends RelMdPredicates {

  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(BuiltInMethod.PREDICATES.method,
          new OdpsRelMdPredicates());

  /**
   * An anti join keeps the left rows that have no match: they hold the left's predicates, and
   * nothing follows from its condition or its right input.
   */
  @Override
  public RelOptPredicateList getPredicates(Join join, RelMetadataQuery mq) {
    // Only ANTILEFT is special-cased; every other join, and every other semi join type, uses
    // Calcite's rule.
    if (join instanceof LogicalOdpsSemiJoin
        && ((LogicalOdpsSemiJoin) join).getSemiJoinType() == OdpsSemiJoinType.ANTILEFT) {
      // Only the left input's predicates are kept. The join condition and the right side's
      // predicates do not hold for rows that found no match.
      return RelOptPredicateList.of(join.getCluster().getRexBuilder(),
          mq.getPulledUpPredicates(join.getLeft()).pulledUpPredicates);
    }
    return super.getPredicates(join, mq);
  }
}

/*
 * Narrows a list of required trait sets for a relational node, given required cluster keys and an
 * input collation; the three-argument form passes an empty collation.
 */
package com.aliyun.odps.lot.cbo.trait;

import java.util.List;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelNode;

public interface RequiredTraitFilter {
  List<RelTraitSet> filter(
      RelNode rel,
      List<RelTraitSet> requiredTraitSets,
      List<Integer> requireClusterKeys,
      final RelCollation inputCollation);

  default List<RelTraitSet> filter(
      RelNode rel,
      List<RelTraitSet> requiredTraitSets,
      List<Integer> requireClusterKeys) {
    return filter(rel, requiredTraitSets, requireClusterKeys, OdpsRelCollations.EMPTY);
  }
}

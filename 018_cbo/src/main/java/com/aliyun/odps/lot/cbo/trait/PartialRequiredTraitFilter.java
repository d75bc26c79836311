package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.mapping.Mappings;

/**
 * Keeps child trait sets whose distribution can serve the required cluster keys, rewritten to fit
 * them.
 */
public class PartialRequiredTraitFilter implements RequiredTraitFilter {
  @Override
  public List<RelTraitSet> filter(RelNode parent,
                                  List<RelTraitSet> traits,
                                  List<Integer> requireClusterKeys,
                                  RelCollation requireSort) {
    // An empty key list returns an empty, immutable list, so callers see no candidates at all
    // rather than every trait.
    if (requireClusterKeys.isEmpty()) {
      // HASH KEY to be empty means it does not have further clustering requirement,
      // it should skip it rather than further filtering.
      return ImmutableList.of();
    }

    // filter traits cluster is a kind of "partial eq"
    List<RelTraitSet> retTraits = new ArrayList<>();
    for (RelTraitSet t : traits) {
      RelTraitSet candidateTrait = t;
      RelDistribution distribution = t.getTrait(RelDistributionTraitDef.INSTANCE);
      List<Integer> distKeys = distribution.getKeys();
      RelCollation collation = t.getTrait(RelCollationTraitDef.INSTANCE);

      // The sort requirement is checked first, so a trait with a matching distribution but weaker
      // collation is dropped.
      if (!collation.satisfies(requireSort)) {
        continue;
      }

      boolean matched = false;
      // judge with different distribution constraints
      switch (distribution.getType()) {
        case HASH_DISTRIBUTED:
          // delivered shuffle key must be subgroup of REQUIRE group key.
          if (requireClusterKeys.containsAll(distKeys)) {
            candidateTrait = partialFilter(requireClusterKeys, distribution, parent, candidateTrait);
            if (candidateTrait == null) {
              break;
            }
            matched = true;
          }
          break;
        // Range distributions pass unchanged, with no key check and no rewrite.
        case RANGE_DISTRIBUTED:
          // no need to check range distribution keys degree of freedom.
          matched = true;
          break;
        case RANDOM_DISTRIBUTED:
        case ROUND_ROBIN_DISTRIBUTED:
        case ANY:
        case SINGLETON:
          break;
        default:
          break;
      }

      if (matched) {
        retTraits.add(candidateTrait);
      }
    }

    return retTraits;
  }

  /**
   * Returns the trait remapped onto the required keys with a collation over them, or null when a
   * bucketed distribution cannot be used.
   */
  private RelTraitSet partialFilter(List<Integer> requireDistKeys,
      RelDistribution distribution,
      RelNode node,
      RelTraitSet candidateTrait) {
    ImmutableBitSet requireDistKeysBitSet = ImmutableBitSet.of(requireDistKeys);
    List<Integer> distKeys = distribution.getKeys();
    ImmutableBitSet clusteredKeys = ImmutableBitSet.of(distKeys)
        .intersect(requireDistKeysBitSet);

    RelHashDistribution hashDistribution = (RelHashDistribution) distribution;
    // The caller already checked containsAll, so this branch does not return null from filter's
    // hash case.
    if (hashDistribution.getBucketNum() != -1) {
      // must cluster with all keys
      if (!requireDistKeys.containsAll(distKeys)) {
        return null;
      }
    }
    // adjust the distribution mapping
    int maxField = node.getRowType().getFieldCount();
    // Identity for required columns and -1 for the rest, so partialApply can drop traits on
    // columns outside the requirement.
    Mappings.TargetMapping mapping = Mappings.target(
        key -> {
          if (requireDistKeys.contains(key )) {
            return key;
          } else {
            return -1;
          }
        },
        maxField,
        maxField);
    RelTraitSet partialTrait = RelTraitSetUtil.partialApply(candidateTrait, mapping);
    // group key set = shuffle key + remaining keys

    // generate some order by after partial clustering
    ImmutableBitSet unclusteredKeys = requireDistKeysBitSet.except(ImmutableBitSet.of(distKeys));
    List<OdpsRelFieldCollation> fieldCollations = new ArrayList<>();
    List<Integer> added = new ArrayList<>();
    // Clustered keys lead the collation, then the remaining required keys, each added at most
    // once.
    for (Integer k : clusteredKeys) {
      fieldCollations.add(new OdpsRelFieldCollation(k));
      added.add(k);
    }
    for (Integer k : unclusteredKeys) {
      if (!added.contains(k)) {
        fieldCollations.add(new OdpsRelFieldCollation(k));
      }
    }
    return partialTrait.replace(OdpsRelCollations.of(fieldCollations));
  }
}

/*
 * Filters candidate trait sets against a required key list and sort. A candidate survives only if
 * its collation satisfies the sort and its distribution is hash on keys overlapping the required
 * ones. Each survivor is rewritten by partialFilter, which maps the trait set so only required
 * columns remain. It also replaces the collation with an order on the shared keys followed by the
 * other required keys. An empty key list yields an empty result.
 */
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

public class OverlapRequiredTraitFilter implements RequiredTraitFilter {
  @Override
  public List<RelTraitSet> filter(RelNode parent,
                                  List<RelTraitSet> traits,
                                  List<Integer> requireDistributionKeys,
                                  RelCollation requireSort) {
    if (requireDistributionKeys.isEmpty()) {
      // HASH KEY to be empty means it does not have further clustering requirement,
      // it should skip it rather than further filtering.
      return ImmutableList.of();
    }
    // Built once so each candidate's hash keys can be tested for overlap with one bit set
    // intersection.
    ImmutableBitSet requiredDistKeyBitSet = ImmutableBitSet.of(requireDistributionKeys);

    // filter traits cluster is a kind of "intersect"
    List<RelTraitSet> retTraits = new ArrayList<>();
    for (RelTraitSet t : traits) {
      RelTraitSet candidateTrait = t;
      RelDistribution distribution = t.getTrait(RelDistributionTraitDef.INSTANCE);
      List<Integer> distKeys = distribution.getKeys();
      ImmutableBitSet distributionBitSet = ImmutableBitSet.of(distKeys);
      RelCollation collation = t.getTrait(RelCollationTraitDef.INSTANCE);

      // The sort is checked before distribution, so a wrongly ordered candidate is dropped
      // whatever its distribution.
      if (!collation.satisfies(requireSort)) {
        continue;
      }

      boolean matched = false;
      // judge with different distribution constraints
      switch (distribution.getType()) {
        case HASH_DISTRIBUTED:
          // as long as the keys overlap
          if (distributionBitSet.intersects(requiredDistKeyBitSet)) {
            candidateTrait = partialFilter(requireDistributionKeys, distribution, parent, candidateTrait);
            // A null from partialFilter leaves matched false, so the candidate is dropped.
            if (candidateTrait == null) {
              break;
            }
            matched = true;
          }
          break;
        // Only hash distribution can match in this filter; these types are all rejected.
        case RANGE_DISTRIBUTED:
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

  private RelTraitSet partialFilter(List<Integer> requireDistKeys,
                                    RelDistribution distribution,
                                    RelNode node,
                                    RelTraitSet candidateTrait) {
    ImmutableBitSet requireDistKeysBitSet = ImmutableBitSet.of(requireDistKeys);
    List<Integer> distKeys = distribution.getKeys();
    // Columns both hashed on and required; these lead the new sort order.
    ImmutableBitSet clusteredKeys = ImmutableBitSet.of(distKeys)
        .intersect(requireDistKeysBitSet);

    RelHashDistribution hashDistribution = (RelHashDistribution) distribution;
    // A bucket number other than -1 keeps the candidate only if every hash key is required; e.g.
    // hash [1,3] with required [3,5] returns null, while hash [3] passes.
    if (hashDistribution.getBucketNum() != -1) {
      // must cluster with all keys
      if (!requireDistKeys.containsAll(distKeys)) {
        return null;
      }
    }
    // adjust the distribution mapping
    int maxField = node.getRowType().getFieldCount();
    // Identity for required columns and -1 for all others, sized to the parent's field count, so
    // partialApply sees which columns survive.
    Mappings.TargetMapping mapping = Mappings.target(
        key -> {
          if (requireDistKeys.contains(key)) {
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
    for (Integer k : clusteredKeys) {
      fieldCollations.add(new OdpsRelFieldCollation(k));
      added.add(k);
    }
    for (Integer k : unclusteredKeys) {
      if (!added.contains(k)) {
        fieldCollations.add(new OdpsRelFieldCollation(k));
      }
    }
    // The collation is replaced wholesale, so the sort checked in filter is not carried into the
    // result.
    return partialTrait.replace(OdpsRelCollations.of(fieldCollations));
  }
}

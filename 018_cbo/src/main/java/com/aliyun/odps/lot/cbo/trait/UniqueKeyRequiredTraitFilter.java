/*
 * Keeps at most one candidate trait set. It must be hash-distributed, its collation must satisfy
 * the required sort, and its distribution keys, intersected with the required keys, must be unique
 * on the node according to the metadata query. Among such traits the one with the fewest
 * distribution keys is returned, and the earliest wins ties.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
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

public class UniqueKeyRequiredTraitFilter implements RequiredTraitFilter {
    @Override
    public List<RelTraitSet> filter(RelNode node, List<RelTraitSet> traits, List<Integer> requireDistributionKeys, RelCollation requireSort) {
        // With no required keys there is nothing to intersect, so no trait qualifies.
        if (requireDistributionKeys.isEmpty()) {
            return ImmutableList.of();
        }

        OdpsRelMetadataQuery mq = OdpsRelMetadataQuery.instance();
        final ImmutableBitSet requireDistKeyBitSet = ImmutableBitSet.of(requireDistributionKeys);
        final List<RelTraitSet> retTraits = new ArrayList<>();

        for (RelTraitSet t : traits) {
            final RelDistribution distribution = t.getTrait(RelDistributionTraitDef.INSTANCE);
            final List<Integer> distKeys = distribution.getKeys();
            final RelCollation collation = t.getTrait(RelCollationTraitDef.INSTANCE);
            if (!collation.satisfies(requireSort)) {
                // Sort conflict.
                continue;
            }

            boolean matched = false;
            switch (distribution.getType()) {
                case HASH_DISTRIBUTED:
                    // Use the intersection of distribution keys and required keys.
                    ImmutableBitSet commonKey = ImmutableBitSet.of(distKeys).intersect(requireDistKeyBitSet);
                    if (commonKey.isEmpty()) {
                        continue;
                    }
                    // areColumnsUnique may return null when uniqueness is unknown; only a definite
                    // TRUE keeps the trait.
                    Boolean unique = mq.areColumnsUnique(node, commonKey);
                    if (!Boolean.TRUE.equals(unique)) {
                        continue;
                    }
                    matched = true;
                    break;
                // Non-hash distributions never match here.
                default:
                    break;
            }
            if (matched) {
                retTraits.add(t);
            }
        }
        if (retTraits.isEmpty()) {
            return ImmutableList.of();
        } else {
            // The strict less-than keeps the first trait on ties, so key counts [2,1,1] pick the
            // second trait.
            RelTraitSet minKeysTrait = retTraits.get(0);
            int min = minKeysTrait.getTrait(RelDistributionTraitDef.INSTANCE).getKeys().size();
            for (RelTraitSet t : retTraits) {
                int numOfKeys = t.getTrait(RelDistributionTraitDef.INSTANCE).getKeys().size();
                if (numOfKeys < min) {
                    minKeysTrait = t;
                    min = numOfKeys;
                }
            }
            return ImmutableList.of(minKeysTrait);
        }
    }
}

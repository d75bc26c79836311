/*
 * Keeps only the candidate trait sets that meet the required distribution keys and sort exactly,
 * with one optional relaxation for range distributions. Every kept trait must have a collation
 * that satisfies the required sort. A hash trait must carry exactly the required keys. A range
 * trait must carry them as a set, or, when the optimizer config enables range partial
 * partitioning, start with them; in that case the trait is narrowed to the required keys before it
 * is kept.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.optimizer.OptimizerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.mapping.Mappings;

public class TotalRequiredTraitFilter implements RequiredTraitFilter {
    @Override
    public List<RelTraitSet> filter(RelNode parent, List<RelTraitSet> traits, List<Integer> requiredDistributionKeys, RelCollation requiredSort) {
        if (requiredDistributionKeys.isEmpty()) {
            // All traits should be singleton in this situation, so `requireSort` become irrelevant(no use).
            return traits.stream()
                    .filter(t -> t.getTrait(RelDistributionTraitDef.INSTANCE).satisfies(OdpsRelDistributions.SINGLETON))
                    .collect(Collectors.toList());
        }

        // Building a bit set collapses duplicate keys and sorts them in ascending order.
        final ImmutableBitSet requiredDistKeyBitSet = ImmutableBitSet.of(requiredDistributionKeys);
        final List<RelTraitSet> retTraits = new ArrayList<>();

        for (RelTraitSet t : traits) {
            RelTraitSet candidateTrait = t;
            final RelDistribution distribution = t.getTrait(RelDistributionTraitDef.INSTANCE);
            final List<Integer> distKeys = distribution.getKeys();
            final RelCollation collation = t.getTrait(RelCollationTraitDef.INSTANCE);
            final List<Integer> sortKeys = collation.getFieldCollations()
                    .stream().map(RelFieldCollation::getFieldIndex).collect(Collectors.toList());

            // Check sort first.
            if (!collation.satisfies(requiredSort)) {
                // Sort conflict.
                continue;
            }

            boolean matched = false;
            switch (distribution.getType()) {
                case HASH_DISTRIBUTED:
                    // Keys should totally equals.
                    final List<Integer> rKeys = ImmutableBitSet.of(requiredDistKeyBitSet).asList();
                    // The trait's sort keys must also begin with the required keys, in any order
                    // among themselves, as prefixedBy checks.
                    if (rKeys.equals(distKeys) && TraitAlignmentUtil.prefixedBy(sortKeys, requiredDistributionKeys)) {
                        matched = true;
                    }
                    break;
                case RANGE_DISTRIBUTED:
                    if (TraitAlignmentUtil.prefixedBy(sortKeys, requiredDistributionKeys)) {
                        OdpsRelContext ctx = OdpsRelContext.getInstance(parent.getCluster());
                        OptimizerConfig config = ctx.getConfig();

                        if (ImmutableBitSet.of(distKeys).equals(requiredDistKeyBitSet)) {
                            matched = true;
                        } else if (config.enableRangePartialPartitioning()) {
                            if (TraitAlignmentUtil.prefixedBy(distKeys, requiredDistributionKeys)) {
                                RelRangeDistribution rangeDist = (RelRangeDistribution) distribution;

                                if (rangeDist.getCollation().equals(collation)) {
                                    // Keep only the required keys and apply the trait partially.
                                    int maxField = parent.getRowType().getFieldCount();
                                    // Keys in the required list map to themselves and all other
                                    // keys to -1. For example, required [1] with distribution keys
                                    // [1,4] keeps 1 and drops 4. The mapping spans every field of
                                    // the parent row type.
                                    Mappings.TargetMapping mapping = Mappings.target((key) -> {
                                        if (requiredDistributionKeys.contains(key)) {
                                            return key;
                                        } else {
                                            return -1;
                                        }
                                    }, maxField, maxField);
                                    candidateTrait = RelTraitSetUtil.partialApply(candidateTrait, mapping);
                                    matched = true;
                                }
                            }
                        }
                    }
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
}

/*
 * Reduces the candidate trait sets to at most two picks, one hash-distributed and one
 * range-distributed, returned in that order. requiredSort is not consulted, and other distribution
 * types are ignored. The hash pick favours a trait whose key count equals the required key count
 * and then more buckets. The range pick favours the most range boundaries and is stored in the
 * form returned by AlignUtil.aligned.
 */
package com.aliyun.odps.lot.cbo.trait;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;

public class Top1RequiredTraitFilter implements RequiredTraitFilter {
    @Override
    public List<RelTraitSet> filter(RelNode parent, List<RelTraitSet> traits, List<Integer> requiredDistributionKeys, RelCollation requiredSort) {
        RelTraitSet hashTrait = null;
        // Record if certain hash distributed partition exists.
        boolean hashPerfect = false;

        RelTraitSet rangeTrait = null;

        for (RelTraitSet traitSet : traits) {
            RelDistribution distribution = traitSet.getTrait(RelDistributionTraitDef.INSTANCE);

            switch (distribution.getType()) {
                case HASH_DISTRIBUTED:
                    if (hashTrait == null) {
                        hashTrait = traitSet;
                    }
                    // Only the first trait whose key count equals the required count claims the
                    // pick this way; later ones can only win through the bucket test below.
                    if (!hashPerfect) {
                        if (traitSet.getTrait(RelDistributionTraitDef.INSTANCE)
                                .getKeys().size() == requiredDistributionKeys.size()) {
                            hashPerfect = true;
                            hashTrait = traitSet;
                        }
                    }
                    RelHashDistribution enforceHashDistribution = (RelHashDistribution) hashTrait.getTrait(RelDistributionTraitDef.INSTANCE);
                    RelHashDistribution cmpHashDistribution = (RelHashDistribution) distribution;
                    // This bucket test runs for every hash trait, even after a perfect match.
                    // Example with required keys [1,2]: hash [1] with 10 buckets is picked first,
                    // hash [1,2] with 5 then wins as the perfect match, and a later hash [1] with
                    // 20 buckets replaces it because 5 < 20.
                    if (enforceHashDistribution.getBucketNum() < cmpHashDistribution.getBucketNum()) {
                        hashTrait = traitSet;
                    }
                    break;
                case RANGE_DISTRIBUTED:
                    RelRangeDistribution cmpRangeDistribution = (RelRangeDistribution) distribution;
                    // Range traits without boundaries are never picked.
                    if (cmpRangeDistribution.getBoundaryList() == null || cmpRangeDistribution.getBoundaryList().isEmpty()) {
                        break;
                    }

                    if (rangeTrait == null) {
                        rangeTrait = traitSet;
                    }

                    RelRangeDistribution enforceRangeDistribution = (RelRangeDistribution) rangeTrait.getTrait(RelDistributionTraitDef.INSTANCE);
                    // A later trait replaces the pick only when it has strictly more boundaries,
                    // so ties keep the earliest.
                    if (enforceRangeDistribution.getBoundaryList() == null
                        || (cmpRangeDistribution.getBoundaryList() != null
                            && enforceRangeDistribution.getBoundaryList().size()
                                < cmpRangeDistribution.getBoundaryList().size())) {
                        rangeTrait = traitSet;
                    }
                break;
                default:
            }
        }

        List<RelTraitSet> alignedTraits = new ArrayList<>();
        if (hashTrait != null) {
            alignedTraits.add(hashTrait);
        }

        if (rangeTrait != null) {
            RelRangeDistribution rangeDistribution = (RelRangeDistribution) rangeTrait.getTrait(RelDistributionTraitDef.INSTANCE);
            rangeTrait = rangeTrait.replace(AlignUtil.aligned(rangeDistribution,false));
            alignedTraits.add(rangeTrait);
        }

        return alignedTraits;
    }
}

/*
 * Filters the trait sets pulled up from an input down to those that already give a hash or range
 * distribution on the candidate keys, with a requested collation if one is given. choose first
 * builds a mapping that keeps only the candidate-key fields. It hands the pulled traits and that
 * mapping to apply, which projects each distribution onto those fields. It then checks every
 * projected trait against the candidate keys and collation, and returns the ones that pass,
 * sometimes with a rewritten collation.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.rel.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMdPulledUpTraits;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.mapping.Mappings;

/**
 * 将求交后的PulledTrait列表，用input的DistributionKey（待apply的）和候选collation作为condition，选出最后的（applied的）PulledTrait列表
 * 步骤：
 * 1. 构造映射关系
 * 2. 将input的原来的PulledTrait列表，按照映射关系，构造出选择后的trait列表
 * 3. 通过条件进行筛选
 */
public abstract class AbstractChooser implements Chooser {
    @Override
    public List<RelTraitSet> choose(RelNode input,
                                    List<RelTraitSet> pulledTraits,
                                    List<Integer> candidateDistributionKeys,
                                    RelCollation candidateCollation,
                                    RelTraitSet requiredTrait) {
        // No candidate keys means nothing can match, so an empty list is returned before any
        // mapping is built; the assert below relies on this early return.
        if (candidateDistributionKeys.isEmpty()) {
            return ImmutableList.of();
        }
        Map<Integer, Integer> keyMap = new HashMap<>();
        // Going through ImmutableBitSet sorts and deduplicates the keys, e.g. candidates [3, 1, 3]
        // give applyKeys [1, 3]; the equality checks below compare against this sorted form, not
        // the caller's order.
        List<Integer> applyKeys = ImmutableBitSet.of(candidateDistributionKeys).asList();
        for (Integer key : applyKeys) {
            keyMap.put(key, key);
        }

        assert !keyMap.isEmpty();
        int maxField = input.getRowType().getFieldCount();

        // Identity mapping over the input's fields: each candidate key maps to itself and every
        // other field has no target, so projected distributions keep only candidate-key columns.
        Mappings.TargetMapping mapping = Mappings.target(keyMap::get, maxField, maxField);
        // pulled traits during apply.
        List<RelTraitSet> applyTraits = apply(pulledTraits, mapping, candidateCollation);
        List<RelTraitSet> retTraits = new ArrayList<>();

        for (RelTraitSet t : applyTraits) {
            RelTraitSet candidateTrait = t;
            RelDistribution distribution = t.getTrait(RelDistributionTraitDef.INSTANCE);

            List<Integer> sortKeys = new ArrayList<>();
            RelCollation collation = t.getTrait(RelCollationTraitDef.INSTANCE);

            for (RelFieldCollation f : collation.getFieldCollations()) {
                sortKeys.add(f.getFieldIndex());
            }

            boolean matched = false;

            switch (distribution.getType()) {
                case HASH_DISTRIBUTED:
                    // A hash trait matches outright only when its projected keys equal the sorted
                    // candidate keys in order; without a requested collation its sort keys must
                    // also cover exactly the same fields, in any order.
                    if (applyKeys.equals(distribution.getKeys())) {
                        if (candidateCollation == null) {
                            if (sortKeys.containsAll(applyKeys) && applyKeys.containsAll(sortKeys)) {
                                matched = true;
                            }
                        } else {
                            assert collation.satisfies(candidateCollation);
                            matched = true;
                        }
                        break;
                    }
                    // Failing that, the trait can still be accepted, but only if the advanced
                    // shuffle-remove option is on and the hash has no fixed bucket count (-1);
                    // fixed-bucket hashes are rejected here.
                    OptimizerConfig optimizerConfig = OdpsRelContext.getInstance(input.getCluster()).getConfig();
                    if(!optimizerConfig.enableAdvancedShuffleRemove()) {
                        break;
                    }
                    OdpsRelDistributions.RelHashDistribution hashDistribution = (OdpsRelDistributions.RelHashDistribution) distribution;
                    if(hashDistribution.getBucketNum() != -1) {
                        break;
                    }
                    // A requested collation replaces the trait's own; otherwise one is built from
                    // the distribution keys followed by the remaining candidate keys.
                    if (candidateCollation != null) {
                        candidateTrait = candidateTrait.replace(candidateCollation);
                    } else {
                        // distribution Keys + chooiseDistKeys - common part
                        List<Integer> distributionKeys = distribution.getKeys();
                        List<RelFieldCollation> fieldCollations = new ArrayList<>();
                        List<Integer> added = new ArrayList<>();
                        // Example: distribution keys [2] and candidate keys [1, 2] give a
                        // collation on field 2 then field 1, because keys already in the
                        // distribution are not repeated.
                        for (Integer k : distributionKeys) {
                            fieldCollations.add(new RelFieldCollation(k));
                            added.add(k);
                        }
                        for (Integer k : candidateDistributionKeys) {
                            if(!added.contains(k)) {
                                fieldCollations.add(new RelFieldCollation(k));
                            }
                        }
                        candidateTrait = candidateTrait.replace(OdpsRelCollations.of(fieldCollations));
                    }
                    matched = true;
                    break;
                case RANGE_DISTRIBUTED:
                    // Range matches compare the candidate keys as given, not sorted; without a
                    // collation they must also already be sorted and distinct, so [3, 1] fails
                    // because applyKeys is [1, 3].
                    if (candidateDistributionKeys.equals(distribution.getKeys())) {
                        if (candidateCollation == null) {
                            if (candidateDistributionKeys.equals(applyKeys)) {
                                matched = true;
                            }
                        } else {
                            assert collation.satisfies(candidateCollation);
                            matched = true;
                        }
                    }
                    break;
                default:
                    break;
            }

            if (!matched) {
                continue;
            }

            retTraits.add(candidateTrait);
        }

        return retTraits;
    }

    /**
     * With no requested collation the whole list goes to the shared partialApply helper. Otherwise
     * each trait's distribution is projected one by one: traits whose distribution becomes ANY are
     * dropped, only traits whose collation satisfies the requested one are kept, their collation
     * is replaced by the requested one, and duplicate results are skipped.
     */
    private List<RelTraitSet> apply(List<RelTraitSet> traitSets, Mappings.TargetMapping mapping,
                                    RelCollation collation) {
        if (collation == null) {
            return OdpsRelMdPulledUpTraits.partialApply(traitSets, mapping, true);
        }

        List<RelTraitSet> deducedTraits = Lists.newArrayList();
        for (RelTraitSet traitSet : traitSets) {
            RelDistribution d = traitSet.getTrait(RelDistributionTraitDef.INSTANCE);
            RelCollation c = traitSet.getTrait(RelCollationTraitDef.INSTANCE);

            d = OdpsRelDistributions.partialApply(d, mapping);

            if (d.getType() == RelDistribution.Type.ANY) {
                continue;
            }

            if (c.satisfies(collation)) {
                RelTraitSet tmp = traitSet.replace(d).replace(collation).simplify();
                if (!deducedTraits.contains(tmp)) {
                    deducedTraits.add(tmp);
                }
            }

        }

        return deducedTraits;
    }
}

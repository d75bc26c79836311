/*
 * Chooses traits through the parent chooser and, when that finds none, falls back to one trait set
 * built from the candidate keys, so the result is never empty. requiredTrait is accepted but not
 * passed on; the parent receives null in its place.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.rel.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.rel.OdpsRelDistributions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;

public class DefaultChooser extends SimpleChooserImpl {
    @Override
    public List<RelTraitSet> choose(RelNode input,
                                    List<RelTraitSet> pulledTraits,
                                    List<Integer> candidateDistributionKeys,
                                    RelCollation candidateCollation,
                                    RelTraitSet requiredTrait) {

        List<RelTraitSet> candidateTraits = super.choose(input, pulledTraits, candidateDistributionKeys, candidateCollation, null);

        // TODO: required traits.
        if (candidateTraits.isEmpty()) {
            return addDefaultTrait(input, candidateDistributionKeys, candidateCollation);
        }

        return candidateTraits;
    }

    /**
     * No keys give a singleton distribution; otherwise the result is a hash on the keys in the
     * given order. The collation is the requested one or, if none, one field collation per key in
     * key order. Example: keys [4, 1] with no collation yield a hash on [4, 1] sorted by field 4
     * then field 1. The input's own trait set is the base, so its other traits carry over before
     * simplify.
     */
    private List<RelTraitSet> addDefaultTrait(RelNode input,
                                              List<Integer> candidateDistributionKeys,
                                              RelCollation candidateCollation) {

        List<RelTraitSet> defaultTraits = new ArrayList<>();
        RelDistribution distribution;
        if (candidateDistributionKeys.isEmpty()) {
            distribution = OdpsRelDistributions.SINGLETON;
        } else {
            distribution = OdpsRelDistributions.hash(candidateDistributionKeys);
        }

        List<RelFieldCollation> fieldCollations = Lists.newArrayList();
        RelCollation collation;
        if (candidateCollation == null) {
            for (Integer key : candidateDistributionKeys) {
                fieldCollations.add(new RelFieldCollation(key));
            }

            collation = OdpsRelCollations.of(fieldCollations);
        } else {
            collation = candidateCollation;
        }

        RelTraitSet traitSet = input.getTraitSet()
            .replace(distribution).replace(collation).simplify();

        defaultTraits.add(traitSet);

        if (!defaultTraits.isEmpty()) {
            return defaultTraits;
        } else {
            return ImmutableList.of();
        }
    }
}

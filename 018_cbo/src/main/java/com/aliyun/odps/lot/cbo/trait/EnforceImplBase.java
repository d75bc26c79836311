/*
 * Aligns the trait sets of a node with two or more inputs so that all inputs share one
 * distribution. align picks, from the per-input pulled traits, the hash trait with the most
 * buckets and the range trait with the most boundaries. isValidParallelism checks that bringing
 * the other inputs to that parallelism is acceptable. enforceInputsTrait then rewrites the chosen
 * trait onto every input's distribution keys, which subclasses supply through getDistributionKeys.
 * An empty result means no alignment was found; addDefaultTrait builds plain per-input hash or
 * singleton traits that subclasses can use instead.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.rel.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMdPulledUpTraits;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.util.mapping.Mappings;

public abstract class EnforceImplBase implements Aligning {
    // 1. 两侧为固定Hash Key
    // 2. 选择Hash Bucket最大的作为基准
    // 3. 另一侧反推
    // 4. 是否需要，基于bucket数反推行数，以决定是否最终是否需要反推另一侧
    @Override
    public List<RelTraitSet> align(RelNode node, List<RelTraitSet> inputTraits, RelTraitSet requiredTrait) {
        // Each input needs exactly one pulled trait set, matched to it by position.
        assert node.getInputs().size() >= 2 && node.getInputs().size() == inputTraits.size();

        int nthInputHashDeliverTrait = -1;
        int nthInputRangeDeliverTrait = -1;
        RelTraitSet hashTrait = null;
        RelTraitSet rangeTrait = null;
        for (Ord<RelTraitSet> ord : Ord.zip(inputTraits)) {
            RelTraitSet traitSet = ord.getValue();
            RelDistribution distribution = traitSet.getTrait(RelDistributionTraitDef.INSTANCE);
            switch (distribution.getType()) {
                // The hash trait with the largest bucket count wins, and ties keep the earliest
                // input; e.g. bucket counts 4, 16, 8 pick input 1. On first sight the trait is
                // compared with itself, which changes nothing.
                case HASH_DISTRIBUTED:
                    if (null == hashTrait) {
                        hashTrait = traitSet;
                        nthInputHashDeliverTrait = ord.getKey();
                    }
                    OdpsRelDistributions.RelHashDistribution enforceHashDistribution =
                        (OdpsRelDistributions.RelHashDistribution) hashTrait.getTrait(RelDistributionTraitDef.INSTANCE);
                    OdpsRelDistributions.RelHashDistribution cmpHashDistribution =
                        (OdpsRelDistributions.RelHashDistribution) distribution;
                    if (enforceHashDistribution.getBucketNum() < cmpHashDistribution.getBucketNum()) {
                        hashTrait = traitSet;
                        nthInputHashDeliverTrait = ord.getKey();
                    }
                    break;
                case RANGE_DISTRIBUTED:
                    OdpsRelDistributions.RelRangeDistribution cmpRangeDistribution =
                        (OdpsRelDistributions.RelRangeDistribution) distribution;
                    // Range traits without boundaries are ignored; among the rest the longest
                    // boundary list wins, and ties keep the earliest input.
                    if (null == cmpRangeDistribution.getBoundaryList() || cmpRangeDistribution.getBoundaryList().isEmpty())
                        break;
                    if (null == rangeTrait) {
                        rangeTrait = traitSet;
                        nthInputRangeDeliverTrait = ord.getKey();
                    }
                    OdpsRelDistributions.RelRangeDistribution enforceRangeDistribution =
                        (OdpsRelDistributions.RelRangeDistribution) rangeTrait.getTrait(RelDistributionTraitDef.INSTANCE);
                    if (null == enforceRangeDistribution.getBoundaryList() ||
                        null != cmpRangeDistribution.getBoundaryList() &&
                        enforceRangeDistribution.getBoundaryList().size() < cmpRangeDistribution.getBoundaryList().size()) {
                        rangeTrait = traitSet;
                        nthInputRangeDeliverTrait = ord.getKey();
                    }
                    break;
                default:
                    break;
            }
        }

        // 求对齐后当前场应该有的Collation
        List<RelTraitSet> alignedTraits = new ArrayList<>();
        // The widest input's field count sizes the key mappings so that every input's field
        // indices fit.
        int maxFieldCount = -1;
        for (RelNode rel : node.getInputs()) {
            final int tmp = rel.getRowType().getFieldCount();
            maxFieldCount = tmp > maxFieldCount ? tmp : maxFieldCount;
        }
        assert maxFieldCount != -1;
        if (null != hashTrait && isValidParallelism(node, nthInputHashDeliverTrait, inputTraits)) {
            alignedTraits = enforceInputsTrait(hashTrait, nthInputHashDeliverTrait, getDistributionKeys(node), maxFieldCount);
        }
        // When both a hash base and a range base are valid, the range result is computed second
        // and replaces the hash result. Before it is applied to each input, the range distribution
        // is passed through AlignUtil.aligned.
        if (null != rangeTrait && isValidParallelism(node, nthInputRangeDeliverTrait, inputTraits)) {
            OdpsRelDistributions.RelRangeDistribution rangeDistribution =
                (OdpsRelDistributions.RelRangeDistribution) rangeTrait.getTrait(RelDistributionTraitDef.INSTANCE);
            rangeTrait = rangeTrait.replace(AlignUtil.aligned(rangeDistribution, false));
            alignedTraits = enforceInputsTrait(rangeTrait, nthInputRangeDeliverTrait, getDistributionKeys(node), maxFieldCount);
        }
        return alignedTraits;
    }

    /**
     * Passes at once when the base parallelism is -1 or the join-deliver-hash-trait option is set,
     * and fails when the base row count is unknown (negative). Any other input with lower
     * parallelism passes if partial partitioning is on and the two counts divide evenly. If not,
     * its row count over the base row count must not exceed odps.optimizer.max.enforce.ratio
     * (default 1.0), and an unknown row count fails. Example: a base of 1000 rows and another
     * input of 2000 rows give 2.0, which fails at the default.
     */
    private boolean isValidParallelism(RelNode node, int nthInputDeliverTrait, List<RelTraitSet> inputTraits) {
        int baseParallelism = OdpsRelDistributions.getParallelism(
            inputTraits.get(nthInputDeliverTrait).getTrait(RelDistributionTraitDef.INSTANCE));
        if (baseParallelism == -1) {
            return true;
        }

        OdpsRelMetadataQuery mq = OdpsRelMetadataQuery.instance();
        OptimizerConfig config = OdpsRelContext.getInstance(node.getCluster()).getConfig();
        if (config.isJoinDeliverHashTrait()) {
            return true;
        }
        double ratio = config.getDouble("odps.optimizer.max.enforce.ratio", 1.0);

        double baseRowCount = mq.getConfidenceRowCount(node.getInput(nthInputDeliverTrait));
        if (baseRowCount < 0) {
            return false;
        }
        int nth = 0;
        for (RelNode input : node.getInputs()) {
            if (nth != nthInputDeliverTrait) {
                int inputParallelism = OdpsRelDistributions.getParallelism(
                    inputTraits.get(nth).getTrait(RelDistributionTraitDef.INSTANCE));
                if (inputParallelism < baseParallelism) {
                    if (!config.enablePartialPartitioning() ||
                        !canPartitioningSplitMerge(baseParallelism, inputParallelism)) {
                        double inputRowCount = mq.getConfidenceRowCount(input);
                        if (inputRowCount < 0) {
                            return false;
                        }
                        if (inputRowCount / baseRowCount > ratio) {
                            return false;
                        }
                    }
                }
            }
            ++nth;
        }
        return true;
    }

    /**
     * Per-input distribution keys in input order; position j in one list is paired with position j
     * in every other list.
     */
    abstract public List<List<Integer>> getDistributionKeys(RelNode node);

    /**
     * True when either parallelism divides the other, e.g. 16 and 8 or 8 and 16, but not 12 and 8;
     * -1 on either side never qualifies.
     */
    private boolean canPartitioningSplitMerge(int baseParallelism, int otherParallelsim) {
        if (-1 != baseParallelism && -1 != otherParallelsim &&
            (0 == otherParallelsim % baseParallelism || 0 == baseParallelism % otherParallelsim))
            return true;
        return false;
    }

    /**
     * Null here makes addDefaultTrait derive each collation from its keys.
     */
    public List<RelCollation> getCollations(RelNode node) {
        return null;
    }


    /**
     * Builds one trait set per key list from the node's own trait set. Empty keys give a singleton
     * distribution, otherwise a hash on the keys. The collation is taken from collations at the
     * same index when that list is given, else it is ascending on the keys in order.
     */
    public List<RelTraitSet> addDefaultTrait(RelNode node, List<List<Integer>> inputKeys, List<RelCollation> collations) {
        List<RelTraitSet> defaultTraits = new ArrayList<>();

        int i = 0;
        for (List<Integer> keys : inputKeys) {
            RelDistribution distribution;
            if (keys.isEmpty()) {
                distribution = OdpsRelDistributions.SINGLETON;
            } else {
                distribution = OdpsRelDistributions.hash(keys);
            }
            List<RelFieldCollation> fieldCollations = Lists.newArrayList();
            RelCollation collation;
            if (collations == null) {
                for (Integer key : keys) {
                    fieldCollations.add(new RelFieldCollation(key));
                }

                collation = OdpsRelCollations.of(fieldCollations);
            } else {
                collation = collations.get(i);
            }

            RelTraitSet traitSet = node.getTraitSet()
                .replace(distribution).replace(collation).simplify();

            defaultTraits.add(traitSet);
            ++i;
        }

        if (!defaultTraits.isEmpty()) {
            assert defaultTraits.size() == inputKeys.size();
        }

        return defaultTraits;
    }

    /**
     * Maps the base trait onto each input by pairing the base input's keys with that input's keys
     * by position and projecting with partialApply; e.g. base keys [2, 5] and input keys [0, 1]
     * map 2 to 0 and 5 to 1. Returns an empty list if the base collation has fewer fields than an
     * input's key count, if a key repeats among the base input's keys, or if any projection's
     * distribution becomes ANY.
     */
    private List<RelTraitSet> enforceInputsTrait(RelTraitSet trait, int traitFromInput, List<List<Integer>> requiredKeys, int maxFieldCount) {
        RelCollation srcCollation = (RelCollation) trait.getTrait(RelCollationTraitDef.INSTANCE);
        List<RelTraitSet> oneGroupRelTraits = new ArrayList<>();
        Map<Integer, List<Integer>> inputJoinKeysMap = new HashMap<>();
        for (int i = 0; i < requiredKeys.size(); ++i) {
            inputJoinKeysMap.put(i, requiredKeys.get(i));
        }

        for (List<Integer> inputKeys : requiredKeys) {
            if (srcCollation.getFieldCollations().size() < inputKeys.size()) {
                return new ArrayList<>();
            }

            Map<Integer, Integer> distKeysMap = new HashMap<>();
            int nthKey = 0;
            for (Integer k : inputJoinKeysMap.get(traitFromInput)) {
                Integer val = distKeysMap.get(k);
                if (null == val) {
                    distKeysMap.put(k, inputKeys.get(nthKey++));
                } else {
                    return Lists.newArrayList();
                }
            }
            Mappings.TargetMapping mapping = Mappings.target(distKeysMap, maxFieldCount, maxFieldCount);
            RelTraitSet inputTrait = OdpsRelMdPulledUpTraits.partialApply(trait, mapping);

            RelDistribution distribution = inputTrait.getTrait(RelDistributionTraitDef.INSTANCE);
            if (distribution.getType() == RelDistribution.Type.ANY) {
                return new ArrayList<>();
            } else {
                oneGroupRelTraits.add(inputTrait);
            }
        }
        // Every projected distribution must have the same type; a mismatch throws instead of
        // returning a mixed alignment.
        RelDistribution.Type type = null;
        int i = 0;
        for (RelTraitSet t : oneGroupRelTraits) {
            if (i == 0) {
                type = ((RelDistribution) oneGroupRelTraits.get(i).getTrait(RelDistributionTraitDef.INSTANCE)).getType();
                i++;
                continue;
            }
            if (type != ((RelDistribution) oneGroupRelTraits.get(i).getTrait(RelDistributionTraitDef.INSTANCE)).getType()) {
                throw new RuntimeException("Input Traits are not the same when enforce Join!");
            }
            i++;
        }

        assert oneGroupRelTraits.size() == requiredKeys.size();
        return oneGroupRelTraits;
    }
}

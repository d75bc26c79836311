/*
 * Aligns the inputs of an OdpsMultiJoin, taking per-input distribution keys from
 * TraitAlignmentUtil. When the base alignment finds nothing, default hash or singleton traits on
 * those keys are used instead. Unless the join-deliver-hash-trait option is on, the result then
 * goes through setIsJoinHasherForOuterJoin, which may rebuild the hash distributions when the join
 * has an outer join item.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;

public class JoinEnforceImpl extends EnforceImplBase {
    @Override
    public List<List<Integer>> getDistributionKeys(RelNode node) {
        assert node instanceof OdpsMultiJoin;
        return TraitAlignmentUtil.getDistributionKeys((OdpsMultiJoin) node);
    }

    @Override
    public List<RelTraitSet> align(RelNode node, List<RelTraitSet> pulledTraits, RelTraitSet requiredTrait) {
        List<RelTraitSet> alignedTraits = super.align(node, pulledTraits, requiredTrait);
        if (alignedTraits.isEmpty()) {
            alignedTraits = addDefaultTrait(node, getDistributionKeys(node), getCollations(node));
        }
        OptimizerConfig optimizerConfig = OdpsRelContext.getInstance(node.getCluster()).getConfig();
        if (optimizerConfig.isJoinDeliverHashTrait()) {
            return alignedTraits;
        }

        return setIsJoinHasherForOuterJoin((OdpsMultiJoin) node, alignedTraits);
    }

    /**
     * Returns the list unchanged if any trait is not hash-distributed or has a fixed bucket count,
     * or if no join item is LEFT, RIGHT or FULL; one such outer item is enough. Otherwise every
     * hash distribution is rebuilt with the same keys, bucket count, equivalents and hasher, but
     * with the boolean argument set to true.
     */
    private List<RelTraitSet> setIsJoinHasherForOuterJoin(OdpsMultiJoin multiJoin, List<RelTraitSet> alignedTraits) {
        List<RelTraitSet> newAlignedTraits = Lists.newArrayList();
        for (RelTraitSet t : alignedTraits) {
            RelDistribution distribution = t.getTrait(RelDistributionTraitDef.INSTANCE);
            if (distribution.getType() != RelDistribution.Type.HASH_DISTRIBUTED) {
                return alignedTraits;
            }
            OdpsRelDistributions.RelHashDistribution hashDistribution = (OdpsRelDistributions.RelHashDistribution) distribution;
            if(hashDistribution.getBucketNum() != -1) {
                return alignedTraits;
            }
            newAlignedTraits.add(t.replace(OdpsRelDistributions.hash(hashDistribution.getKeys(),
                hashDistribution.getBucketNum(), true,
                hashDistribution.getEquivalents(), hashDistribution.getHasher())));
        }
        boolean needIsJoinHasher = false;
        for (OdpsJoinItem item : multiJoin.getJoinItems()) {
            if (item.getJoinType() == JoinRelType.LEFT ||
                item.getJoinType() == JoinRelType.FULL ||
                item.getJoinType() == JoinRelType.RIGHT) {
                needIsJoinHasher = true;
                break;
            }
        }
        if (!needIsJoinHasher) {
            return alignedTraits;
        }
        assert alignedTraits.size() == newAlignedTraits.size();
        return newAlignedTraits;
    }
}

/*
 * Picks the input traits for a window. It takes candidate trait sets from the parent chooser and
 * keeps the hash-distributed set with the most buckets and the range-distributed set with the most
 * boundaries. It then aligns the range set and returns at most two sets, hash first. Candidates
 * with any other distribution type are ignored.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.rel.OdpsRelDistributions;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;

/**
 * SimpleChooserImpl: 用于选择Window的traits, 逻辑如下:
 * <p>
 * 1. 获取所有Input的候选TraitSet
 * <p>
 * 2. 对每一个候选TraitSet的Distribution做分类(Hash, Range)
 * <p>
 * 3. 在每一种Distribution类别下再选择bucketNum(Hash)或boundary数(Range)最大的TraitSet
 * <p>
 * 4. 对选出的Range的Trait进行对齐
 * <p>
 * 5. 返回选出的0-2个Trait
 **/
public class SimpleChooserImpl extends AbstractChooser {

  @Override
  public List<RelTraitSet> choose(RelNode input,
                                  List<RelTraitSet> pulledTraits,
                                  List<Integer> candidateDistributionKeys,
                                  RelCollation candidateCollation,
                                  RelTraitSet requiredTrait) {
    // The required trait is not forwarded; the parent chooser receives null here.
    List<RelTraitSet> candidateTraits = super.choose(
        input, pulledTraits, candidateDistributionKeys, candidateCollation, null);
    RelTraitSet hashTrait = null;
    RelTraitSet rangeTrait = null;
    for (RelTraitSet traitSet : candidateTraits) {
      RelDistribution distribution = traitSet.getTrait(RelDistributionTraitDef.INSTANCE);
      switch (distribution.getType()) {
        case HASH_DISTRIBUTED:
          // The first hash candidate becomes the current best, and comparing it with itself below
          // leaves it in place.
          if (hashTrait == null) {
            hashTrait = traitSet;
          }
          OdpsRelDistributions.RelHashDistribution enforceHashDistribution =
              (OdpsRelDistributions.RelHashDistribution) hashTrait
                  .getTrait(RelDistributionTraitDef.INSTANCE);
          OdpsRelDistributions.RelHashDistribution cmpHashDistribution =
              (OdpsRelDistributions.RelHashDistribution) distribution;
          // The strict comparison keeps the earliest set on ties: bucket counts 10, 20, 20 select
          // the first 20-bucket set.
          if (enforceHashDistribution.getBucketNum() < cmpHashDistribution.getBucketNum()) {
            hashTrait = traitSet;
          }
          break;
        case RANGE_DISTRIBUTED:
          OdpsRelDistributions.RelRangeDistribution cmpRangeDistribution =
              (OdpsRelDistributions.RelRangeDistribution) distribution;
          // 去除没有boundary分布的RangeTraitSet
          if (cmpRangeDistribution.getBoundaryList() != null
              && !cmpRangeDistribution.getBoundaryList().isEmpty()) {
            if (rangeTrait == null) {
              rangeTrait = traitSet;
            }
            OdpsRelDistributions.RelRangeDistribution enforceRangeDistribution =
                (OdpsRelDistributions.RelRangeDistribution) rangeTrait
                    .getTrait(RelDistributionTraitDef.INSTANCE);
            // Replaces the current best only when it has strictly fewer boundaries, so lists of
            // equal size keep the earlier set.
            if (enforceRangeDistribution.getBoundaryList() == null
                || (cmpRangeDistribution.getBoundaryList() != null
                && enforceRangeDistribution.getBoundaryList().size()
                < cmpRangeDistribution.getBoundaryList().size())) {
              rangeTrait = traitSet;
            }
          }
          break;
      }
    }
    List<RelTraitSet> alignedTraits = new ArrayList<>();
    if (hashTrait != null) {
      alignedTraits.add(hashTrait);
    }
    if (rangeTrait != null) {
      OdpsRelDistributions.RelRangeDistribution rangeDistribution =
          (OdpsRelDistributions.RelRangeDistribution) rangeTrait
              .getTrait(RelDistributionTraitDef.INSTANCE);
      // The chosen range distribution is passed through AlignUtil.aligned with false and swapped
      // into the trait set before it is returned.
      rangeTrait = rangeTrait.replace(AlignUtil.aligned(rangeDistribution, false));
      alignedTraits.add(rangeTrait);
    }
    // The list is empty when no candidate is hash-distributed and none is range-distributed with a
    // non-empty boundary list.
    return alignedTraits;
  }
}

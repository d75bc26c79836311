/*
 * Picks one input of a multi-way join whose delivered distribution is to be imposed on every
 * input. The pick is either the hash-distributed input with more keys or more buckets, or the
 * range-distributed input with the longest boundary list. `align` scans the input traits, measures
 * the widest input row, and passes the chosen trait to `enforceInputsTrait`, which maps it onto
 * each input through the join keys. A hash pick that passes `isValidParallelism` overrides a range
 * pick. An empty result means no trait could be enforced. `addDefaultTrait` separately builds
 * hash-or-singleton traits from per-input key lists.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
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

public class EnforceStrategy implements AlignStrategy {

  @Override
  public List<RelTraitSet> align(
      OdpsMultiJoin node, List<RelTraitSet> inputTraits, RelTraitSet requiredTrait, boolean requiredSort) {

    // -1 means no input has been picked yet. Once set, these indexes address both `inputTraits`
    // and `node`'s inputs.
    int nthInputHashDeliverTrait = -1;
    int nthInputRangeDeliverTrait = -1;
    RelTraitSet hashTrait = null;
    RelTraitSet rangeTrait = null;
    for (Ord<RelTraitSet> ord : Ord.zip(inputTraits)) {
      RelTraitSet traitSet = ord.getValue();
      RelDistribution distribution = traitSet.getTrait(RelDistributionTraitDef.INSTANCE);

      switch (distribution.getType()) {
        case HASH_DISTRIBUTED:
          if (hashTrait == null) {
            hashTrait = traitSet;
            nthInputHashDeliverTrait = ord.getKey();
          } else {
            // A later hash input replaces the pick if either test holds, so fewer keys with more
            // buckets still wins: a pick with 2 keys and 10 buckets loses to a candidate with 1
            // key and 20 buckets.
            RelHashDistribution chosen = (RelHashDistribution) hashTrait.getTrait(RelDistributionTraitDef.INSTANCE);
            // Chose the larger number of buckets or the number of the keys
            if (distribution.getKeys().size() > chosen.getKeys().size()
                || ((RelHashDistribution) distribution).getBucketNum() > chosen.getBucketNum()) {
              hashTrait = traitSet;
              nthInputHashDeliverTrait = ord.getKey();
            }
          }
          break;
        case RANGE_DISTRIBUTED:
          RelRangeDistribution cmpRangeDistribution = (RelRangeDistribution) distribution;
          // Only range distributions with a non-empty boundary list that are not marked required
          // are candidates.
          if (cmpRangeDistribution.getBoundaryList() != null
              && !cmpRangeDistribution.getBoundaryList().isEmpty()
              && cmpRangeDistribution.isRequired() == false) {
            // The first candidate is taken here; comparing it with itself below never replaces it,
            // because the sizes are equal.
            if (rangeTrait == null) {
              rangeTrait = traitSet;
              nthInputRangeDeliverTrait = ord.getKey();
            }
            RelRangeDistribution enforceRangeDistribution =
                (RelRangeDistribution) rangeTrait.getTrait(RelDistributionTraitDef.INSTANCE);

            // For Range Distribution: choose largest boundaries list
            if (enforceRangeDistribution.getBoundaryList() == null ||
                (cmpRangeDistribution.getBoundaryList() != null &&
                    enforceRangeDistribution.getBoundaryList().size() < cmpRangeDistribution.getBoundaryList().size())) {
              rangeTrait = traitSet;
              nthInputRangeDeliverTrait = ord.getKey();
            }
          }
          break;
        default:
          break;
      }
    }
    // Stays empty if neither a hash nor a range trait was picked, so `align` then returns an empty
    // list.
    List<RelTraitSet> alignedTraits = new ArrayList<>();
    // The widest input row sets both the source and target size of the key mapping, so any input's
    // field index fits.
    int tmp, maxFieldCount = -1;
    for (RelNode rel : node.getInputs()) {
      tmp = rel.getRowType().getFieldCount();
      maxFieldCount = tmp > maxFieldCount ? tmp : maxFieldCount;
    }
    assert (maxFieldCount != -1);

    if (rangeTrait != null) {
      RelRangeDistribution r = (RelRangeDistribution) rangeTrait.getTrait(RelDistributionTraitDef.INSTANCE);
      // The range distribution is swapped for the result of `AlignUtil.aligned` before it is
      // enforced.
      rangeTrait = rangeTrait.replace(AlignUtil.aligned(r, false));
      alignedTraits = enforceInputsTrait(rangeTrait, nthInputRangeDeliverTrait, getDistributionKeys(node), maxFieldCount, requiredSort);
    }

    // Runs after the range step and overwrites its result, so a hash pick wins when its
    // parallelism check passes; otherwise the range result, or the empty list, is kept.
    if (hashTrait != null && isValidParallelism(node, nthInputHashDeliverTrait, inputTraits)) {
      alignedTraits = enforceInputsTrait(hashTrait, nthInputHashDeliverTrait, getDistributionKeys(node), maxFieldCount, requiredSort);
    }

    return alignedTraits;
  }

  /**
   * Accepts unknown base parallelism (-1) or either config flag outright. Otherwise it rejects if
   * any base or checked row count is negative, or if another input with lower parallelism that
   * cannot be split or merged has more than `ratio` times the base rows. Example with ratio 1: the
   * base has 100 rows at parallelism 10 and the other has 250 rows at parallelism 3. Since 3 < 10
   * and neither divides the other, 250/100 = 2.5 > 1, so the result is false.
   */
  private boolean isValidParallelism(RelNode node, int nthInputDeliverTrait, List<RelTraitSet> inputTraits) {
    int baseParallelism = OdpsRelDistributions.getParallelism(inputTraits.get(nthInputDeliverTrait).getTrait(RelDistributionTraitDef.INSTANCE));
    // unknown parallelism
    if (baseParallelism == -1) {
      return true;
    }
    OdpsRelMetadataQuery mq = OdpsRelMetadataQuery.instance();
    OptimizerConfig config = OdpsRelContext.getInstance(node.getCluster()).getConfig();
    // 1. always enforce join align
    if (config.enforceJoinAlign()) {
      return true;
    }
    // just deliver hash trait
    if (config.isJoinDeliverHashTrait()) {
      return true;
    }
    // 2. otherwise reject when an input's row count exceeds the base input's by more than the max ratio.
    // configParameter name odps.optimizer.max.enforce.ratio default 1
    double ratio = config.getDouble("odps.optimizer.max.enforce.ratio", 1.0);
    double baseRowCount = mq.getConfidenceRowCount(node.getInput(nthInputDeliverTrait));
    if (baseRowCount < 0) {
      return false;
    }
    int otherInputParallelism;
    double otherInputSize;
    RelTraitSet other;
    // `nth` tracks the input's index alongside the loop and must advance on every path, including
    // both `continue` branches.
    int nth = 0;
    for (RelNode input : node.getInputs()) {
      if (nth == nthInputDeliverTrait) {
        nth++;
        continue;
      }
      other = inputTraits.get(nth);
      otherInputParallelism = OdpsRelDistributions.getParallelism(other.getTrait(RelDistributionTraitDef.INSTANCE));
      // inputs whose parallelism is not below the base, or can be split/merged into it, need no size check
      if (otherInputParallelism >= baseParallelism || canPartitioningSplitMerge(baseParallelism, otherInputParallelism,
          config.getHashPartialRepartitioningMaxRatio())) {
        nth++;
        continue;
      }
      otherInputSize = mq.getConfidenceRowCount(input);
      if (otherInputSize < 0) {
        return false;
      }
      if (otherInputSize / baseRowCount > ratio) {
        return false;
      }
      nth++;
    }
    return true;
  }

  /**
   * True when one parallelism divides the other and their quotient is within `ratio`. Integer
   * division makes the smaller-over-larger quotient 0. Example: base 8 and other 32 give 32/8 = 4,
   * which passes with ratio 4 and fails with ratio 3.
   */
  private boolean canPartitioningSplitMerge(int baseParallelism, int otherParallelsim, int ratio) {
    if (otherParallelsim == -1 || baseParallelism == -1) {
      return false;
    }
    return (otherParallelsim % baseParallelism == 0 || baseParallelism % otherParallelsim == 0)
        && otherParallelsim / baseParallelism <= ratio
        && baseParallelism / otherParallelsim <= ratio;
  }

  public List<List<Integer>> getDistributionKeys(RelNode node) {
    assert node instanceof OdpsMultiJoin;
    return TraitAlignmentUtil.getDistributionKeys((OdpsMultiJoin) node);
  }

  /**
   * A null result makes `addDefaultTrait` build each collation from the keys themselves.
   */
  public List<RelCollation> getCollations(RelNode node) {
    return null;
  }

  /**
   * Each input gets a hash distribution on its keys, or singleton if it has no keys. Its collation
   * is either the one at the same position in `collations` or one default field collation per key,
   * in key order.
   */
  public List<RelTraitSet> addDefaultTrait(RelNode node, List<List<Integer>> inputKeys, List<RelCollation> collations) {
    List<RelTraitSet> defaultTraits = new ArrayList<>();
    RelDistribution distribution;
    RelTraitSet traitSet;
    int i = 0;
    for (List<Integer> keys : inputKeys) {
      if (keys.isEmpty()) {
        distribution = OdpsRelDistributions.SINGLETON;
      } else {
        distribution = OdpsRelDistributions.hash(keys);
      }
      List<OdpsRelFieldCollation> fieldCollations = Lists.newArrayList();
      RelCollation collation;
      if (collations == null) {
        for (Integer key : keys) {
          fieldCollations.add(new OdpsRelFieldCollation(key));
        }
        collation = OdpsRelCollations.of(fieldCollations);
      } else {
        collation = collations.get(i);
      }
      traitSet = node.getTraitSet().replace(distribution).replace(collation);
      defaultTraits.add(traitSet);
      i++;
    }

    assert defaultTraits.isEmpty() || defaultTraits.size() == inputKeys.size();

    return defaultTraits;
  }

  /**
   * Maps the trait delivered by one input onto every input through the join keys.
   * Returns an empty list when the trait cannot be enforced.
   */
  private List<RelTraitSet> enforceInputsTrait(RelTraitSet trait, int traitFromInput,
                                               List<List<Integer>> requiredKeys, int maxFieldCount, boolean requiredSort) {
    RelCollation srcCollation = trait.getTrait(RelCollationTraitDef.INSTANCE);
    List<RelTraitSet> oneGroupRelTraits = new ArrayList<>();
    RelTraitSet inputTrait;

    // Maps each input's index to its join-key list, so the delivering input's keys can be looked
    // up by `traitFromInput`.
    Map<Integer, List<Integer>> inputJoinKeysMap = new HashMap<>();
    for (int i = 0; i<requiredKeys.size(); i++) {
      inputJoinKeysMap.put(i, requiredKeys.get(i));
    }

    for (List<Integer> inputKeys : requiredKeys) {
      // do not deliver sort trait if not required
      // check if there are enough sort keys
      if (requiredSort && srcCollation.getFieldCollations().size() < inputKeys.size()) {
        return new ArrayList<>();
      }

      // Maps each join key of the delivering input to the key at the same position in this input.
      // For example, delivering keys [3,1] and this input's keys [0,5] give {3→0, 1→5}.
      Map<Integer, Integer> ImapMap = new HashMap<>();
      int nthKey = 0;
      for (Integer k : inputJoinKeysMap.get(traitFromInput)) {
        Integer val = ImapMap.get(k);
        if (val == null) { // first occurrence of this key
          ImapMap.put(k, inputKeys.get(nthKey));
          nthKey++;
        } else {
          // duplicate join key may make wrong plan, return
          // TODO support duplicate join key
          return Lists.newArrayList();
        }
      }


      final Mappings.TargetMapping mapping =
          Mappings.target(ImapMap, maxFieldCount, maxFieldCount);

      RelDistribution distribution = trait.getTrait(RelDistributionTraitDef.INSTANCE);
      // Hash traits go through `partialApply`; range and other traits go through `apply`.
      if (distribution.getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
        inputTrait = RelTraitSetUtil.partialApply(trait, mapping);
      } else {
        inputTrait = RelTraitSetUtil.apply(trait, mapping);
      }

      distribution = inputTrait.getTrait(RelDistributionTraitDef.INSTANCE);
      // A distribution that becomes ANY after mapping cannot be carried to this input, so nothing
      // is enforced.
      if (distribution.getType() == RelDistribution.Type.ANY) {
        return new ArrayList<>();
      }

      if (!requiredSort) {
        // discard sort keys
        inputTrait = inputTrait.replace(OdpsRelCollations.EMPTY);
      } else {
        List<RelFieldCollation> collationFields =
            inputTrait.getTrait(RelCollationTraitDef.INSTANCE).getFieldCollations();
        List<OdpsRelFieldCollation> newColFields = Lists.newArrayList();
        // At each key position, the source direction and null direction are kept when the
        // collation field there is exactly this key; otherwise a default collation on the key is
        // used.
        for (Ord<Integer> o : Ord.zip(inputKeys)) {
          RelFieldCollation f = null;
          if (o.i < collationFields.size()) {
            f = collationFields.get(o.i);
          }
          if (f != null && o.e == f.getFieldIndex()) {
            newColFields.add(new OdpsRelFieldCollation(f.getFieldIndex(), f.direction, f.nullDirection));
          } else {
            newColFields.add(new OdpsRelFieldCollation(o.e));
          }
        }
        inputTrait = inputTrait.replace(OdpsRelCollations.of(newColFields));
      }

      oneGroupRelTraits.add(inputTrait);
    }

    // all inputs must end up with the same distribution type
    int i = 0;
    // Compares every input's distribution type with the first input's and throws on the first
    // mismatch.
    RelDistribution.Type type = null;
    for (RelTraitSet t : oneGroupRelTraits) {
      if (i == 0) {
        type = oneGroupRelTraits.get(i).getTrait(RelDistributionTraitDef.INSTANCE).getType();
      } else {
        if (type != oneGroupRelTraits.get(i).getTrait(RelDistributionTraitDef.INSTANCE).getType()) {
          throw new RuntimeException("Input Traits are not the same when enforce Join!");
        }
      }
      i++;
    }

    assert (oneGroupRelTraits.size() == requiredKeys.size());
    return oneGroupRelTraits;
  }

}

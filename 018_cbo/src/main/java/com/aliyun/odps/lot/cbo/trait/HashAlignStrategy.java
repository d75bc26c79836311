/*
 * Chooses a common hash distribution for all inputs of a multi-way join: which join-key positions
 * to hash on and how many buckets to use. `align` computes each input's field offset in the join's
 * combined row and each input's size. `perform` groups hash-delivering inputs by the join-key
 * positions their keys match and keeps the group with the largest total size. It then scores
 * bucket counts in a size-derived range with `cost`. `rollup` builds one hash trait per input,
 * with an optional collation.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMdUtils;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.ImmutableBitSet;

public class HashAlignStrategy implements AlignStrategy {

  // Per-bucket input size bounds (64MB and 256MB) used to derive the range of bucket counts.
  private static final double SIZE_MIN = 64 * 1024 * 1024;
  private static final double SIZE_MAX = SIZE_MIN * 4;

  @Override public List<RelTraitSet> align(OdpsMultiJoin join, List<RelTraitSet> inputTraits, RelTraitSet requiredTrait,
      boolean sort) {
    List<Double> sizes = OdpsRelMdUtils.getSize(join.getInputs());
    List<Integer> shifts = Lists.newArrayList();
    int shift = 0;
    // `shifts` holds each input's first-field offset in the combined row. For example, inputs with
    // 3 and 4 fields give [0,3].
    for (int i = 0; i < join.getInputs().size(); i++) {
      RelNode r = join.getInput(i);
      shifts.add(shift);
      shift += r.getRowType().getFieldCount();
    }
    return perform(inputTraits, join.getJoinKeys(), shifts, sizes, join.getCluster(), sort);
  }

  List<RelTraitSet> perform(List<RelTraitSet> traits, List<List<RexNode>> joinKeys, List<Integer> shifts,
      List<Double> sizes, RelOptCluster cluster, boolean sort) {
    // The first map goes from a positive delivered bucket count to inputs; the second goes from a
    // list of join-key positions to the inputs whose delivered keys match it.
    Multimap<Integer, Integer> numBuckets2Ordinal = HashMultimap.create();
    Multimap<List<Integer>, Integer> keyOrdinals2Ordinal = HashMultimap.create();
    for (Ord<RelTraitSet> ord : Ord.zip(traits)) {
      RelDistribution d = ord.e.getTrait(RelDistributionTraitDef.INSTANCE);
      if (d.getType() != RelDistribution.Type.HASH_DISTRIBUTED) {
        continue;
      }
      assert d instanceof RelHashDistribution;
      RelHashDistribution hd = (RelHashDistribution) d;
      List<Integer> deliveredKeys = d.getKeys();
      ImmutableBitSet keyBits = RelOptUtil.InputFinder.bits(joinKeys.get(ord.i), null);
      List<Integer> koi = Lists.newArrayList();
      // Each delivered key is shifted to its combined-row index. A key not referenced by any join
      // key makes the input unusable. Otherwise its position is the first join key that references
      // it. With join keys [$3,$5], shift 3 and delivered key 2, the target is 5 and the position
      // is 1. The order of the delivered keys is kept, so [2,0] and [0,2] form different groups.
      for (Ord<Integer> o : Ord.zip(deliveredKeys)) {
        int target = o.e + shifts.get(ord.i);
        if (!keyBits.get(target)) {
          koi = null;
          break;
        }
        int pos = 0;
        while (!RelOptUtil.InputFinder.bits(joinKeys.get(ord.i).get(pos)).get(target)) {
          pos++;
        }
        koi.add(pos);
      }
      if (koi != null) {
        keyOrdinals2Ordinal.put(koi, ord.i);
        int numBuckets = hd.getBucketNum();
        if (numBuckets > 0) {
          numBuckets2Ordinal.put(numBuckets, ord.i);
        }
      }
    }
    // Pick the join key ordinals whose delivering inputs have the largest total size.
    List<Integer> bestKeyOrdinal = null;
    // Starting at 0 means a group is chosen only if its total size is positive. Among equal
    // totals, the first in `HashMultimap` key order wins, and that order is unspecified.
    double size = 0;
    for (List<Integer> o : keyOrdinals2Ordinal.keySet()) {
      Collection<Integer> ordinals = keyOrdinals2Ordinal.get(o);
      double agg = ordinals.stream().mapToDouble(sizes::get).sum();
      if (agg > size) {
        bestKeyOrdinal = o;
        size = agg;
      }
    }
    if (bestKeyOrdinal == null) {
      // The fallback is every join-key position in order, counted from the first input's keys.
      bestKeyOrdinal = ImmutableBitSet.range(joinKeys.get(0).size()).asList();
    }
    Collection<Integer> interestedOrdinals = keyOrdinals2Ordinal.get(bestKeyOrdinal);
    double si = sizes.stream().mapToDouble(Double::doubleValue).sum();
    // Candidate bucket counts range from total size / SIZE_MAX up to total size / SIZE_MIN,
    // extended to the largest delivered bucket count.
    int minDop = (int) Math.max(si / SIZE_MAX, 1);
    int maxDop = (int) Math.max(si / SIZE_MIN, minDop);
    Set<Integer> buckets = numBuckets2Ordinal.keySet();
    // Only applies when some input delivered a positive bucket count.
    if (!buckets.isEmpty()) {
      maxDop = Math.max(maxDop, Collections.max(buckets));
    }
    double cost = Double.MAX_VALUE;
    // `best` stays -1 when no count in range is favorable, which always happens when no bucket
    // count was delivered; -1 is then passed to `rollup` unchanged.
    int best = -1;
    for (int i = minDop; i <= maxDop; i++) {
      if (favorable(buckets, i)) {
        double probCost = cost(i, sizes, traits, interestedOrdinals);
        // The strict comparison keeps the smallest count among equal costs.
        if (probCost < cost) {
          cost = probCost;
          best = i;
        }
      }
    }
    List<List<RexNode>> inputKeys = Lists.newArrayList();
    for (int i = 0; i < joinKeys.size(); i++) {
      // The join keys are shifted back by each input's offset, so they refer to that input's own
      // field indexes.
      inputKeys.add(Lists.newArrayList(RexUtil.shift(joinKeys.get(i), -shifts.get(i))));
    }
    return rollup(best, bestKeyOrdinal, inputKeys, cluster, sort);
  }

  /**
   * For each input, the distribution keys are the single fields referenced by the join keys at the
   * chosen positions. When `sort` is set, the collation goes through
   * `TraitAlignmentUtil.addCollationKeysIfNotExists` with every field the input's join keys
   * reference.
   */
  private List<RelTraitSet> rollup(int best, List<Integer> keyOrdinals, List<List<RexNode>> keys, RelOptCluster cluster,
      boolean sort) {
    List<RelTraitSet> traits = Lists.newArrayList();
    for (int i = 0; i < keys.size(); i++) {
      List<RexNode> k = keys.get(i);
      List<Integer> distKeys = Lists.newArrayList();
      for (Integer o : keyOrdinals) {
        RexNode key = k.get(o);
        ImmutableBitSet bits = RelOptUtil.InputFinder.bits(key);
        assert bits.cardinality() == 1;
        distKeys.add(bits.nth(0));
      }
      RelTraitSet trait = cluster.traitSet().replace(OdpsRelDistributions.hash(distKeys, best));
      if (sort) {
        RelCollation c = TraitAlignmentUtil.addCollationKeysIfNotExists(
            trait.getTrait(RelCollationTraitDef.INSTANCE), RelOptUtil.InputFinder.bits(k, null));
        trait = trait.replace(c);
      }
      traits.add(trait);
    }
    return traits;
  }

  // Sum of input sizes, discounted for inputs whose delivered bucket count fits numBuckets.
  private double cost(int numBuckets, List<Double> sizes, List<RelTraitSet> traits, Collection<Integer> roi) {
    double cost = 0;
    for (int i = 0; i < sizes.size(); i++) {
      Double size = sizes.get(i);
      if (roi.contains(i)) {
        RelDistribution d = traits.get(i).getTrait(RelDistributionTraitDef.INSTANCE);
        if (d.getType() != RelDistribution.Type.HASH_DISTRIBUTED) {
          cost += size;
        } else {
          assert d instanceof RelHashDistribution;
          RelHashDistribution hd = (RelHashDistribution) d;
          int p = hd.getBucketNum();
          if (p <= 0) {
            cost += size;
          } else if (numBuckets == p) {
            // The most favorable case.
          } else if (numBuckets % p == 0) {
            cost += size * 0.1;
          } else if (p % numBuckets == 0) {
            cost += size * 0.5;
          } else {
            cost += size;
          }
        }
      } else {
        cost += size;
      }
    }
    return cost;
  }

  // A bucket count is favorable if it divides or is divided by any delivered bucket count.
  private boolean favorable(Collection<Integer> buckets, int prob) {
    for (Integer i : buckets) {
      if (i % prob == 0 || prob % i == 0) {
        return true;
      }
    }
    return false;
  }
}

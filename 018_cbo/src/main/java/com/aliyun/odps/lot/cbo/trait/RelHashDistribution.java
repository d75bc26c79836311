/*
 * Models a hash distribution trait that adds a join-hasher flag and a hasher string to the base
 * keys, equivalence bit sets, bucket count and required flag. Equality, hashing and printing take
 * both extra fields into account. satisfies first defers to the base check and then requires the
 * bucket count and hasher to match. apply remaps keys through a column mapping. require and
 * deliver return canonized copies that differ only in the required flag.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.hasher.TypeHasher;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.mapping.Mappings;

/**
 * distribution: hash bucket_num
 *
 *  ODPS 场景, hash bucket_num 是细分的某种 distribution
 */
public class RelHashDistribution extends RelDistributionBase {
  /**
   * A distribution with this flag set satisfies a matching hash target only if the target also has
   * the flag; a target with the flag accepts either kind.
   */
  private final boolean isJoinHasher;
  private final String  hasher;

  public RelHashDistribution(ImmutableIntList keys, int bucketNum, boolean isJoinHasher,
                             ImmutableList<ImmutableBitSet> equivalentBitSets, String hasher, boolean isRequired) {
    super(RelDistribution.Type.HASH_DISTRIBUTED, keys, equivalentBitSets, bucketNum, isRequired);
    this.isJoinHasher = isJoinHasher;
    this.hasher = hasher;
  }


  @Override
  public int hashCode() {
    // Folds the two extra fields into the base hash so that distributions differing only in
    // join-hasher flag or hasher tend to hash apart, in line with equals.
    return super.hashCode() * 31 + Objects.hash(isJoinHasher, hasher);
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj) &&
            (obj instanceof RelHashDistribution &&
                    isJoinHasher == ((RelHashDistribution)obj).isJoinHasher &&
                    hasher.equals(((RelHashDistribution) obj).getHasher()) &&
                    isRequired == ((RelHashDistribution) obj).isRequired);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(type.shortName);
    if (!keys.isEmpty()) {
      sb.append(Arrays.asList(keys.toArray()));
    }

    // A bucket count of -1 is left out of the text; e.g. keys [0, 2] with 16 buckets and the
    // required flag print as "hash[0, 2](16)R".
    if (bucketNum != -1) {
      sb.append('(').append(bucketNum).append(')');
    }

    if (isJoinHasher) {
      sb.append(',').append("JoinHasher");
    }

    if (!equivalentBitSets.isEmpty()) {
      sb.append("(");
      sb.append(OdpsRelOptUtils.equivalentBitSetToString(equivalentBitSets));
      sb.append(")");
    }

    // The hasher is printed only when it is non-empty and differs from TypeHasher's default
    // version, so distributions with the default hasher keep the shorter text.
    if (!hasher.isEmpty() &&
        !hasher.equals(TypeHasher.getDefaultVersion())) {
      sb.append("(").append(hasher).append(")");
    }

    if (isRequired) {
      sb.append("R");
    }

    return sb.toString();
  }

  public boolean isJoinHasher() {
    return this.isJoinHasher;
  }

  public String getHasher() { return this.hasher; }

  @Override
  public RelDistribution apply(final Mappings.TargetMapping mapping) {
    // For empty distribution don't bother trying to intuit a translation.
    if (keys.isEmpty()) {
      return this;
    }

    final List<Integer> newKeys = Lists.newArrayList();
    for (int key : keys) {
      // A negative target means the key has no column under the mapping, and a single such key
      // turns the whole distribution into ANY.
      int i = OdpsRelOptUtils.getMappingTargetOpt(mapping, key);
      if (i >= 0) {
        newKeys.add(i);
      } else {
        // Deducing distribution is conservative. However if any of keys has failed
        // to deduce, we should not deduce any of the keys.
        return OdpsRelDistributions.ANY;
      }
    }

    // Equivalence bit sets are remapped on their own; the new distribution keeps the bucket count,
    // join-hasher flag and hasher.
    List<ImmutableBitSet> bitSets = OdpsRelDistributions.applyEquivalentBitSet(this.equivalentBitSets, mapping);

    return OdpsRelDistributions.hash(newKeys, bucketNum, isJoinHasher, ImmutableList.copyOf(bitSets), hasher);
  }

  @Override
  public boolean satisfies(RelTrait trait) {
    if (!super.satisfies(trait)) {
      return false;
    }

    if (trait instanceof RelHashDistribution) {
      final RelHashDistribution t = (RelHashDistribution) trait;
      // Two hash distributions with different bucket counts or hashers never satisfy each other,
      // even after their keys have passed the base check.
      if (t.bucketNum == this.bucketNum && t.hasher.equals(hasher)) {
        if (t.isJoinHasher) {
          return true;
        }
        if (this.isJoinHasher) {
          return false;
        }
        return true;
      }

      return false;
    }

    // Any non-hash target that passed the base check is accepted; the assertion records that a
    // range target is not expected here.
    assert trait instanceof RelDistribution &&
        ((RelDistribution) trait).getType() != RelDistribution.Type.RANGE_DISTRIBUTED;

    return true;
  }

  @Override
  public RelTrait require() {
    if (!isRequired) {
      // Canonizing through the trait definition returns the planner's shared instance for an equal
      // distribution.
      return getTraitDef().canonize(new RelHashDistribution(keys, bucketNum, isJoinHasher, equivalentBitSets, hasher, true));
    }

    return this;
  }

  @Override
  public RelTrait deliver() {
    if (isRequired) {
      return getTraitDef().canonize(new RelHashDistribution(keys, bucketNum, isJoinHasher, equivalentBitSets, hasher, false));
    }

    return this;
  }
};

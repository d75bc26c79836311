/*
 * Implements a distribution trait carrying a type, ordered key columns, groups of equivalent
 * columns, a bucket count and a required flag. Equality and hashing cover all five fields, so the
 * copies made by require and deliver are distinct. satisfies decides whether this distribution can
 * stand in for a target: hash and range need the same type and key count, and each key position
 * must share a column with the target's key through the equivalence groups. Random and singleton
 * follow fixed tables of target types. apply ignores its mapping and returns the same instance.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.calcite.plan.RelMultipleTrait;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mappings;

public class RelDistributionBase implements RelDistribution, OdpsRelTrait {
  protected final Type type;
  protected final ImmutableIntList keys;
  /**
   * Checked against 1 by satisfies when a singleton meets a hash target.
   */
  protected final int bucketNum;
  /**
   * Part of equality, so a required and a delivered distribution that are otherwise identical are
   * not equal.
   */
  protected final boolean isRequired;
  /**
   * Groups of columns treated as interchangeable; a key in one group may be matched by any column
   * of that group.
   */
  final ImmutableList<ImmutableBitSet> equivalentBitSets;


  protected RelDistributionBase(Type type,
                                ImmutableIntList keys,
                                ImmutableList<ImmutableBitSet> equivalentBitSets,
                                int bucketNum, boolean isRequired) {
    this.type = Preconditions.checkNotNull(type);
    this.keys = keys;
    this.equivalentBitSets = equivalentBitSets;
    this.bucketNum = bucketNum;
    this.isRequired = isRequired;
    // Hash keys must be in ascending order, so keys are compared by position in a fixed order; any
    // type other than hash or random must have no keys.
    assert type != Type.HASH_DISTRIBUTED || keys.size() < 2
        || Ordering.natural().isOrdered(keys) : "key columns of hash distribution must be in order";
    assert type == Type.HASH_DISTRIBUTED
        || type == Type.RANDOM_DISTRIBUTED
        || keys.isEmpty();
  }

  @Override public int hashCode() {
    return Objects.hash(type, keys, equivalentBitSets, bucketNum, isRequired);
  }

  @Override public boolean equals(Object obj) {
    return this == obj
        || obj instanceof RelDistributionBase
        && type == ((RelDistributionBase) obj).type
        && keys.equals(((RelDistributionBase) obj).keys)
        && equivalentBitSets.equals(((RelDistributionBase) obj).equivalentBitSets)
        && bucketNum == ((RelDistributionBase) obj).bucketNum
        && isRequired == ((RelDistributionBase) obj).isRequired;
  }

  @Override  public String toString() {
    if (keys.isEmpty()) {
      return type.shortName;
    } else if (equivalentBitSets.isEmpty()) {
      return type.shortName + keys;
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append(type.shortName).append(keys);
      sb.append("(");
      sb.append(OdpsRelOptUtils.equivalentBitSetToString(equivalentBitSets));
      sb.append(")");
      // The R suffix is only printed when keys and equivalence groups are both present; without
      // groups a required hash on [0] prints just the short name and [0].
      if (isRequired) {
        sb.append("R");
      }
      return sb.toString();
    }
  }

  @Override
  public ImmutableList<ImmutableBitSet> getEquivalents() {
    return equivalentBitSets;
  }

  @Override
  @Nonnull public Type getType() {
    return type;
  }

  @Override
  @Nonnull public ImmutableIntList getKeys() {
    return keys;
  }

  public int getBucketNum() {
    return bucketNum;
  }

  @Override
  public RelDistribution apply(Mappings.TargetMapping mapping) {
    // The mapping is ignored, so keys and equivalents are never renumbered by this call.
    return this;
  }

  @Override
  public RelDistributionTraitDef getTraitDef() {
    return RelDistributionTraitDef.INSTANCE;
  }

  @Override
  public boolean satisfies(RelTrait trait) {
    RelDistribution d = (RelDistribution) trait;
    // The target is cast to RelDistribution; an ANY target or this same instance is satisfied at
    // once.
    if (trait == this || d.getType() == RelDistribution.Type.ANY) {
      return true;
    }

    List<Integer> selfKeys, otherKeys;
    selfKeys = getKeys();
    otherKeys = d.getKeys();

    // Only targets of this class supply equivalence groups; others get none, so each of their keys
    // matches only if it lies in this side's group for that position.
    List<ImmutableBitSet> otherBits = Lists.newArrayList();
    if (trait instanceof RelDistributionBase) {
      otherBits = ((RelDistributionBase)trait).getEquivalents();
    }

    switch (type) {
      case HASH_DISTRIBUTED:
      case RANGE_DISTRIBUTED:
        // Hash only satisfies hash and range only range, and key counts must agree before
        // positions are compared.
        if (d.getType() != type) {
          return false;
        }

        if (selfKeys.size() != otherKeys.size()) {
          return false;
        }

        return hasEquivalentKeys(otherKeys, otherBits);
      case RANDOM_DISTRIBUTED:
        // Random satisfies round-robin, random and range targets, but not hash or singleton.
        return d.getType() == Type.ROUND_ROBIN_DISTRIBUTED
            || d.getType() == Type.RANDOM_DISTRIBUTED
            || d.getType() == Type.RANGE_DISTRIBUTED;
      case SINGLETON:
        // A singleton satisfies a hash target only when it is a one-bucket RelHashDistribution,
        // never a range target, and always random, round robin or singleton.
        switch (d.getType()) {
          case HASH_DISTRIBUTED:
            if (d instanceof RelHashDistribution) {
              int bucketNumber = ((RelHashDistribution) d).getBucketNum();
              if (bucketNumber == 1) {
                return true;
              }
            }
            return false;
          case RANGE_DISTRIBUTED:
            return false;
          case RANDOM_DISTRIBUTED:
          case ROUND_ROBIN_DISTRIBUTED:
          case SINGLETON:
            return true;
          default:
            return false;
        }
      default:
        // Other types, such as round robin, satisfy only a target of the same type.
        return d.getType() == type;
    }
  }

  /**
   * Keys are matched position by position: the group holding this key must share a column with the
   * group holding the other key. E.g. this key [1] with group {1,4} against that key [4] with no
   * groups compares {1,4} with {4}, which intersect, so it matches.
   */
  protected boolean hasEquivalentKeys(Collection<Integer> thatKeys, List<ImmutableBitSet> thatEquivalentSet) {

    if (getKeys().size() != thatKeys.size()) {
      return false;
    }

    // This side looks keys up in its own groups and the other side in the groups passed in, so
    // each side's equivalences apply only to its own keys.
    List<ImmutableBitSet> thisEqualBits = getKeys().stream()
        .map(i -> this.equivalentBitSet(i, this.equivalentBitSets))
        .collect(Collectors.toList());
    List<ImmutableBitSet> thatEqualBits = thatKeys.stream()
        .map(i -> this.equivalentBitSet(i, thatEquivalentSet))
        .collect(Collectors.toList());

    for (Pair<ImmutableBitSet, ImmutableBitSet> p : Pair.zip(thisEqualBits, thatEqualBits)) {
      if (!p.left.intersects(p.right)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The first group containing the key wins; a key in no group stands for itself alone.
   */
  private ImmutableBitSet equivalentBitSet(Integer key, List<ImmutableBitSet> equivalentBitSetList) {
    for (ImmutableBitSet b : equivalentBitSetList) {
      if (b.get(key)) {
        return b;
      }
    }
    return ImmutableBitSet.of(key);
  }

  public void register(RelOptPlanner planner) {
  }

  @Override
  public boolean isRequired() {
    return isRequired;
  }

  public boolean isTop() {
    return false;
  }

  @Override
  public int compareTo(RelMultipleTrait o) {
    // Every comparison reports this trait as smaller, whatever the other trait is.
    return -1;
  }

  @Override
  public RelTrait require() {
    // require and deliver build new instances that differ only in the required flag, which equals
    // and hashCode both include.
    return new RelDistributionBase(type, keys, equivalentBitSets, bucketNum, true);
  }

  @Override public RelTrait deliver() {
    return new RelDistributionBase(type, keys, equivalentBitSets, bucketNum, false);
  }
}

/*
 * Builds and compares data-distribution traits for a Calcite-based planner. Factory methods
 * normalize the keys: they sort hash keys and decode signed range orders. They then create hash or
 * range trait objects and canonize them through RelDistributionTraitDef, so equal traits resolve
 * to one shared instance. The shared base class holds the type, keys, equivalent column sets and a
 * required flag, and its satisfies method matches keys by position or through those equivalences.
 * The hash and range subclasses add checks on bucket count, hasher, join-hasher flag, collation
 * directions and key ranges. Static helpers remap traits through field mappings, report
 * parallelism, change the bucket count and clear the required flag.
 */
package com.aliyun.odps.lot.cbo.rel;

import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.hasher.TypeHasher;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.calcite.plan.RelMultipleTrait;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.mapping.Mappings;

public class OdpsRelDistributions {

  public static final RelDistribution SINGLETON = RelDistributions.SINGLETON;

  public static final RelDistribution BROADCAST_DISTRIBUTED = RelDistributions.BROADCAST_DISTRIBUTED;

  public static final RelDistribution ANY = RelDistributions.ANY;

  /**
   * Key list given to every range trait, because range keys live in its collation and getKeys is
   * overridden to read them from there.
   */
  private static final ImmutableIntList EMPTY = ImmutableIntList.of();

  /**
   * Uses the defaults: bucket count -1 (unset), not a join hasher, the default hasher version, no
   * equivalences, and not required.
   */
  public static RelDistribution hash(
      Collection<? extends Number> keys) {
    return hash(keys, -1, false, TypeHasher.getDefaultVersion());
  }

  public static RelDistribution hash(
      Collection<? extends Number> keys,
      int bucketNum,
      boolean isJoinHasher,
      String hasher) {
    ImmutableIntList list = ImmutableIntList.copyOf(keys);
    // The base constructor asserts that hash keys are ascending, so unordered input is sorted
    // first; for example {3, 1} becomes [1, 3]. This also makes key order irrelevant to equality
    // and canonization.
    if (keys.size() > 1 && !Ordering.natural().isOrdered(list)) {
      list = ImmutableIntList.copyOf(Ordering.natural().sortedCopy(list));
    }
    RelDistribution trait = new RelHashDistribution(list, bucketNum, isJoinHasher, ImmutableList.of(), hasher, false);
    return RelDistributionTraitDef.INSTANCE.canonize(trait);
  }

  /**
   * Same as the six-argument overload with required set to false.
   */
  public static RelDistribution hash(
          Collection<? extends Number> keys,
          int bucketNum,
          boolean isJoinHasher,
          List<ImmutableBitSet> equivalentBitSets,
          String hasher) {
    return hash(keys, bucketNum, isJoinHasher, equivalentBitSets,hasher,false);
  }

  public static RelDistribution hash(
      Collection<? extends Number> keys,
      int bucketNum,
      boolean isJoinHasher,
      List<ImmutableBitSet> equivalentBitSets,
      String hasher,
      boolean required) {
    ImmutableIntList list = ImmutableIntList.copyOf(keys);
    if (keys.size() > 1 && !Ordering.natural().isOrdered(list)) {
      list = ImmutableIntList.copyOf(Ordering.natural().sortedCopy(list));
    }
    RelDistribution trait = new RelHashDistribution(list, bucketNum, isJoinHasher, ImmutableList.copyOf(equivalentBitSets), hasher,required);
    return RelDistributionTraitDef.INSTANCE.canonize(trait);
  }

  /**
   * A null boundary list means no boundaries; a target with no boundaries accepts any boundaries
   * in RelRangeDistribution.satisfies.
   */
  public static RelDistribution range(
          Collection<? extends Number> orders) {
    return range(orders, null);
  }

  public static RelDistribution range(
      RelCollation collation,
      List<ClusteredByDesc.KeyRange> boundaryList) {
    // Keys stay EMPTY; the collation carries the range columns, and boundaryList may be null.
    RelDistribution trait = new RelRangeDistribution(collation, boundaryList, ImmutableList.of(), false);
    return RelDistributionTraitDef.INSTANCE.canonize(trait);
  }

  public static RelDistribution range(
      RelCollation collation,
      List<ClusteredByDesc.KeyRange> boundaryList,
      List<ImmutableBitSet> equivalentBitSets) {
    RelDistribution trait = new RelRangeDistribution(collation, boundaryList, ImmutableList.copyOf(equivalentBitSets), false);
    return RelDistributionTraitDef.INSTANCE.canonize(trait);
  }

  /**
   * Each order is a signed encoding. A value k >= 0 means field k ascending, and a negative k
   * means field -k-1 descending. For example, 2 gives field 2 ascending, -1 gives field 0
   * descending, and -3 gives field 2 descending. The -1 offset lets field 0 be encoded as
   * descending.
   */
  public static RelDistribution range(
      Collection<? extends Number> orders,
      List<ClusteredByDesc.KeyRange> boundaryList) {
    ImmutableIntList list = ImmutableIntList.copyOf(orders);
    List<RelFieldCollation> fieldCollations = new ArrayList<>();
    for (Integer key : list) {
      fieldCollations.add(key < 0 ?
              new RelFieldCollation(-key - 1, RelFieldCollation.Direction.DESCENDING) :
              new RelFieldCollation(key, RelFieldCollation.Direction.ASCENDING));
    }
    // A null boundary list stays null so that the trait still means no boundaries.
    return range(OdpsRelCollations.of(fieldCollations), boundaryList == null ? null : ImmutableList.copyOf(boundaryList));
  }

  /**
   * Hash and range traits built here get all defaults, and keys are ignored for ANY, SINGLETON and
   * BROADCAST. Other types, such as RANDOM or ROUND_ROBIN, throw UnsupportedOperationException.
   */
  public static RelDistribution create(RelDistribution.Type type, List<Integer> keys) {
    switch (type) {
      case HASH_DISTRIBUTED:
        return hash(keys);
      case RANGE_DISTRIBUTED:
        return range(keys);
      case ANY:
        return ANY;
      case SINGLETON:
        return SINGLETON;
      case BROADCAST_DISTRIBUTED:
        return BROADCAST_DISTRIBUTED;
      default:
        throw new UnsupportedOperationException("Distribution type " + type + " unsupported.");
    }
  }

  /**
   * Holds the state shared by hash and range traits. The satisfies method here is the positional
   * or equivalence-based key match that both subclasses call before their own checks.
   */
  private static abstract class RelDistributionBase implements RelDistribution, OdpsRelTrait {

    //~ Instance fields --------------------------------------------------------

    protected final Type type;
    protected final ImmutableIntList keys;
    /**
     * Set only by the constructor; subclasses build a copy with it set to true in require() and
     * compare it in their equals.
     */
    protected boolean isRequired = false;
    /**
     * Each bit set groups column indexes that may stand in for one another when satisfies matches
     * keys.
     */
    protected final ImmutableList<ImmutableBitSet> equivalentBitSets;
    //~ Constructors -----------------------------------------------------------

    private RelDistributionBase(
        Type type,
        ImmutableIntList keys,
        ImmutableList<ImmutableBitSet> equivalentBitSets,
        boolean isRequired) {
      this.type = Preconditions.checkNotNull(type);
      this.keys = ImmutableIntList.copyOf(keys);
      this.equivalentBitSets = equivalentBitSets;
      this.isRequired = isRequired;
      assert type != Type.HASH_DISTRIBUTED
              || keys.size() < 2
              || Ordering.natural().isOrdered(keys)
          : "key columns of hash distribution must be in order";
      // Only hash or random distributions may carry keys here; range traits pass EMPTY and expose
      // their keys through the collation instead.
      assert (type == Type.HASH_DISTRIBUTED) || (type == Type.RANDOM_DISTRIBUTED)
          || keys.isEmpty();
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public int hashCode() {
      return Objects.hash(type, keys, equivalentBitSets, isRequired);
    }

    @Override
    public boolean equals(Object obj) {
      return this == obj
          || obj instanceof RelDistributionBase
          && type == ((RelDistributionBase) obj).type
          && (keys.equals(((RelDistributionBase) obj).keys))
          && equivalentBitSets.equals(((RelDistributionBase) obj).equivalentBitSets);
    }

    @Override
    public String toString() {
      if (keys.isEmpty()) {
        return type.shortName;
      } else if (equivalentBitSets.isEmpty()) {
        return type.shortName + keys;
      } else {
        StringBuilder sb = new StringBuilder();
        sb.append(type.shortName).append(keys);
        sb.append('[').append(equivalentBitSets).
                append(',').append(equivalentBitSets).append(']');
        return sb.toString();
      }
    }

    @Override
    public ImmutableList<ImmutableBitSet> getEquivalents() {
      return equivalentBitSets;
    }

    @Nonnull
    public Type getType() {
      return type;
    }

    public boolean isTop() {
      return false;
    }

    public int compareTo(RelMultipleTrait o) {
      return -1;
    }

    @Nonnull
    public List<Integer> getKeys() {
      return keys;
    }

    public RelDistributionTraitDef getTraitDef() {
      return RelDistributionTraitDef.INSTANCE;
    }

    /**
     * The argument is cast to RelDistribution without a check. Identity or an ANY target is
     * satisfied at once. Equivalences are read from the target only when it is one of these
     * classes; otherwise the target's list is empty.
     */
    public boolean satisfies(RelTrait trait) {
      final RelDistribution distribution = (RelDistribution) trait;
      if ((trait == this)
          || (distribution.getType() == Type.ANY)) {
        return true;
      }

      // getKeys is virtual, so for range traits both lists come from the collation field indexes.
      List<Integer> keys1 = getKeys();
      List<Integer> keys2 = distribution.getKeys();
      List<ImmutableBitSet> equivalentBitSetList1 = equivalentBitSets;
      List<ImmutableBitSet> equivalentBitSetList2 = new ArrayList<>();

      if (trait instanceof RelDistributionBase) {
        equivalentBitSetList2 = ((RelDistributionBase)trait).getEquivalents();
      }

      boolean bothEmpty = equivalentBitSetList1.isEmpty() && equivalentBitSetList2.isEmpty();

      if (type == distribution.getType()) {
        switch (type) {
          case HASH_DISTRIBUTED:
          case RANGE_DISTRIBUTED:
            // Because the sizes must match, keySize is simply the common length.
            int keySize = Math.min(keys1.size(), keys2.size());
            if (keys1.size() != keys2.size()) {
              return false;
            }

            // Matched holds target positions already used. The equality shortcut records position
            // i itself, which is safe because j equals i in that case.
            List<Integer> matched = Lists.newArrayList();
            boolean order = (type == Type.RANGE_DISTRIBUTED);
            for (int i = 0; i < keySize; ++i) {
              // Example with equivalents [{1,5}] on both sides. Matching keys1 [1,2] against keys2
              // [2,5]: at i=0, 1 differs from 2, and b1 is {1,5}. At j=0 key 2 gives {2}, which
              // does not intersect; at j=1 key 5 gives {1,5}, which does, so j=1 is used. At i=1,
              // key 2 gives {2}, which meets position 0's {2}, so the result is true. Hash keys
              // are sorted, so equivalent columns can land at different positions.
              if (!matched.contains(i) && keys1.get(i).equals(keys2.get(i))) {
                matched.add(i);
                continue;
              }

              // Without equivalences on either side, any positional mismatch fails.
              if (bothEmpty) {
                return false;
              }
              ImmutableBitSet b1 = equivalentBitSet(keys1.get(i), equivalentBitSetList1);
              boolean match = false;
              for (int j = 0; j < keySize; ++j) {
                // order == true -> i == j
                if (matched.contains(j) || (order && i != j)) {
                  continue;
                }
                ImmutableBitSet b2 = equivalentBitSet(keys2.get(j), equivalentBitSetList2);
                if (b1.intersects(b2)) {
                  match = true;
                  matched.add(j);
                  break;
                }
              }
              if (!match) {
                return false;
              }
            }
            assert matched.size() == keys1.size();
            return true;
        }
        // Same type with no keys to compare, such as SINGLETON against SINGLETON, is satisfied.
        return true;
      } else if (distribution.getType() == Type.RANDOM_DISTRIBUTED) {
        // A RANDOM target is satisfied by hash, round-robin or range partitioning.
        return type == Type.HASH_DISTRIBUTED
            || type == Type.ROUND_ROBIN_DISTRIBUTED
            || type == Type.RANGE_DISTRIBUTED;
      }

      // If neither distribution is ANY, BROADCAST, SINGLETON or RANDOM,
      // then the distributions must be allocated to the same node.
      return false;
    }

    /**
     * Returns the first equivalence set that contains the key, or {key} when no set does, so an
     * unlisted key only intersects sets that hold that exact key.
     */
    private ImmutableBitSet equivalentBitSet(Integer key, List<ImmutableBitSet> equivalentBitSetList) {
      ImmutableBitSet b1 = ImmutableBitSet.of(key);
      for (ImmutableBitSet b : equivalentBitSetList) {
        if (b.intersects(b1)) {
          b1 = b;
          break;
        }
      }
      return b1;
    }

    public void register(RelOptPlanner planner) {
      //do nothing
    }

    @Override
    public boolean isRequired() {
      return isRequired;
    }

  }

  /**
   * Range partitioning over the collation's fields, with an optional list of key ranges.
   * getParallelism reports the number of those ranges.
   */
  public static class RelRangeDistribution extends RelDistributionBase {

    private final RelCollation collation;
    private final List<ClusteredByDesc.KeyRange> boundaryList;

    private RelRangeDistribution(
        RelCollation collation,
        List<ClusteredByDesc.KeyRange> boundaryList,
            ImmutableList<ImmutableBitSet> equivalentBitSets,
            boolean isRequired) {
      super(Type.RANGE_DISTRIBUTED, EMPTY, equivalentBitSets, isRequired);
      this.collation = collation;
      this.boundaryList = boundaryList;
    }

    @Override
    public int hashCode() {
      return super.hashCode() * 31 + Objects.hash(collation, boundaryList);
    }

    @Override
    public boolean equals(Object obj) {
      // Boundary lists are equal when they are the same reference (including both null) or both
      // non-null and equal by value. The required flag is also compared here.
      return super.equals(obj)
              && obj instanceof RelRangeDistribution
              && collation.equals(((RelRangeDistribution) obj).collation)
              && (boundaryList == ((RelRangeDistribution) obj).boundaryList
              || (boundaryList != null
              && ((RelRangeDistribution) obj).boundaryList != null
              && boundaryList.equals(((RelRangeDistribution) obj).boundaryList)))
              && isRequired == ((RelRangeDistribution) obj).isRequired;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder(type.shortName);
      if (!collation.getFieldCollations().isEmpty()) {
        sb.append(collation);
      }

      // Prints only the count and a hash of the boundaries' text rather than the ranges
      // themselves; equivalents below are printed the same way.
      if (boundaryList != null) {
        sb
                .append("[").append(boundaryList.size())
                .append(",").append(boundaryList.toString().hashCode())
                .append("]");
      }
      if (!equivalentBitSets.isEmpty()) {
        sb.append("equivalentBitSets[").append(equivalentBitSets.size()).append(",").append(equivalentBitSets.hashCode()).append("]");
      }
      if (isRequired) {
        sb.append("(isRequired)");
      }
      return sb.toString();
    }

    @Override
    public boolean satisfies(RelTrait trait) {
      if (!super.satisfies(trait)) {
        return false;
      }

      if (trait instanceof RelRangeDistribution) {
        RelRangeDistribution distribution = (RelRangeDistribution) trait;
        // The base check already forced equal key counts, so the two collations have the same
        // length and the loop covers every pair.
        List<RelFieldCollation> fieldCollations0 = this.getCollation().getFieldCollations();
        List<RelFieldCollation> fieldCollations1 = distribution.getCollation().getFieldCollations();

        int size = Math.min(fieldCollations0.size(), fieldCollations1.size());
        for (int i = 0; i < size; ++i) {
          if (!OdpsRelCollations.equalWithoutKey(fieldCollations0.get(i), fieldCollations1.get(i))) {
            return false;
          }
        }

        List<ClusteredByDesc.KeyRange> b2 = ((RelRangeDistribution) trait).getBoundaryList();
        // A target with no boundaries accepts any; a target with boundaries rejects a trait
        // without them, rejects a different count, and accepts when both are empty.
        if (b2 == null) {
          return true;
        } else if (boundaryList == null) {
          return false;
        } else if (boundaryList.size() != b2.size()) {
          return false;
        } else if (boundaryList.size() == 0) {
          return true;
        }

        // Builds per-field key info (index and ascending flag) from this trait's collation so that
        // KeyRange.contains can compare ranges in the right direction.
        List<ClusteredByDesc.KeyInfo> keyInfos = collation.getFieldCollations().stream()
                .map(fieldCollation -> new ClusteredByDesc.KeyInfo(fieldCollation.getFieldIndex(),
                        fieldCollation.getDirection() == RelFieldCollation.Direction.ASCENDING))
                .collect(Collectors.toList());

        int i = 0;
        // The boundaries are paired by index, and each target range must contain this trait's
        // range at the same index.
        for (ClusteredByDesc.KeyRange keyRange : b2) {
          if (!ClusteredByDesc.KeyRange.contains(keyRange, boundaryList.get(i), keyInfos)) {
            return false;
          }
          i++;
        }
        return true;
      } else {
        // A non-range target that passed the base check (for example ANY or RANDOM) is satisfied.
        assert trait instanceof RelDistribution && ((RelDistribution) trait).getType() != Type.HASH_DISTRIBUTED;
        return true;
      }
    }

    public RelCollation getCollation() {
      return collation;
    }

    /**
     * Builds a new list on each call from the collation field indexes; the inherited keys field
     * stays EMPTY.
     */
    @Nonnull
    public List<Integer> getKeys() {
      List<Integer> keys = new ArrayList<>();
      for (RelFieldCollation  relFieldCollation : collation.getFieldCollations()) {
        keys.add(relFieldCollation.getFieldIndex());
      }
      return keys;
    }

    public List<ClusteredByDesc.KeyRange> getBoundaryList() {
      return boundaryList;
    }

    /**
     * True means ascending; any other direction is reported as false.
     */
    public List<Boolean> getOrders() {
      List<Boolean> orders = new ArrayList<>();
      for (RelFieldCollation relFieldCollation : collation.getFieldCollations()) {
        orders.add(relFieldCollation.getDirection() == RelFieldCollation.Direction.ASCENDING);
      }
      return orders;
    }

    public RelDistribution apply(Mappings.TargetMapping mapping) {
      List<RelFieldCollation> fields = Lists.newArrayList();
      for (RelFieldCollation f : collation.getFieldCollations()) {
        try {
          // If any collation field has no target, or the mapping throws IndexOutOfBoundsException,
          // the whole trait becomes ANY rather than a shorter range. Direction and null direction
          // are kept, and the boundary list is reused as is.
          int i = mapping.getTargetOpt(f.getFieldIndex());
          if (i >= 0) {
            fields.add(new RelFieldCollation(i, f.direction, f.nullDirection));
          } else {
            return OdpsRelDistributions.ANY;
          }
        } catch (IndexOutOfBoundsException e) {
          return OdpsRelDistributions.ANY;
        }
      }

      List<ImmutableBitSet> bitSets = applyEquivalentBitSet(equivalentBitSets, mapping);

      return getTraitDef().canonize(new
              RelRangeDistribution(OdpsRelCollations.of(fields), boundaryList, ImmutableList.copyOf(bitSets), isRequired));
    }

    /**
     * Returns a new, non-canonized instance with the flag set; the other fields are shared.
     */
    @Override
    public RelTrait require() {
      return new RelRangeDistribution(collation, boundaryList, equivalentBitSets, true);
    }

  }

  /**
   * Maps each member of each equivalence set through the mapping. Members with a negative target,
   * or whose lookup throws any exception, are dropped silently.
   */
  private static List<ImmutableBitSet> applyEquivalentBitSet(List<ImmutableBitSet> equivalentBitSets, Mappings.TargetMapping mapping) {
    List<ImmutableBitSet> bitSets = new ArrayList<>();
    for (ImmutableBitSet b : equivalentBitSets) {
      ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
      for (int bit : b) {
        try {
          int i = mapping.getTargetOpt(bit);
          if (i >= 0) {
            builder.set(i);
          }
        } catch (Exception e) {
        }
      }
      ImmutableBitSet tmp = builder.build();
      if (tmp.size() > 1) {
        bitSets.add(tmp);
      }
    }
    return bitSets;
  }

  /**
   * bucketNum is -1 when unset; toString then omits it and getParallelism returns -1. hasher is
   * compared as a string.
   */
  public static class RelHashDistribution extends RelDistributionBase {
    private final boolean isJoinHasher;
    private final int bucketNum;
    private final String hasher;

    private RelHashDistribution(
        ImmutableIntList keys,
        int bucketNum,
        boolean isJoinHasher,
        ImmutableList<ImmutableBitSet> equivalentBitSets,
        String hasher,
        boolean isRequired) {
      super(Type.HASH_DISTRIBUTED, keys, equivalentBitSets, isRequired);
      this.bucketNum = bucketNum;
      this.isJoinHasher = isJoinHasher;
      this.hasher = hasher;
    }

    @Override
    public int hashCode() {
      return super.hashCode() * 31 + Objects.hash(bucketNum, isJoinHasher, hasher);
    }

    @Override
    public boolean equals(Object obj) {
      return super.equals(obj)
              && obj instanceof RelHashDistribution
              && bucketNum == ((RelHashDistribution) obj).bucketNum
              && isJoinHasher == ((RelHashDistribution) obj).isJoinHasher
              && hasher.equals(((RelHashDistribution) obj).getHasher())
              && isRequired == ((RelHashDistribution) obj).isRequired;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder(type.shortName);
      if (!keys.isEmpty()) {
        sb.append(Arrays.asList(keys.toArray()));
      }
      if (bucketNum != -1) {
        sb.append('(').append(bucketNum).append(')');
      }
      if (isJoinHasher) {
        sb.append(',').append("JoinHasher");
      }
      if (!equivalentBitSets.isEmpty()) {
        sb.append("equivalentBitSets(").append(equivalentBitSets).append(")");
      }
      if (!hasher.isEmpty()) {
        sb.append("Hasher(").append(hasher).append(")");
      }
      if (isRequired) {
        sb.append("(isRequired)");
      }

      return sb.toString();
    }

    public int getBucketNum() {
      return bucketNum;
    }

    public boolean isJoinHasher() {
      return isJoinHasher;
    }

    public String getHasher() {
      return hasher;
    }

    /**
     * Empty keys come back unchanged, and any key without a target turns the trait into ANY. The
     * result goes through hash(), so the new keys are re-sorted and canonized, and the required
     * flag is not carried over.
     */
    public RelDistribution apply(Mappings.TargetMapping mapping) {
      if (keys.isEmpty()) {
        return this;
      }

      List<Integer> newKeys = Lists.newArrayList();
      for (Integer key : keys) {
        int i = mapping.getTargetOpt(key);
        if (i >= 0) {
          newKeys.add(i);
        } else {
          return OdpsRelDistributions.ANY;
        }
      }

      List<ImmutableBitSet> bitSets = applyEquivalentBitSet(equivalentBitSets, mapping);
      return OdpsRelDistributions.hash(newKeys, bucketNum, isJoinHasher, ImmutableList.copyOf(bitSets), hasher);
    }

    @Override
    public boolean satisfies(RelTrait trait) {
      if (!super.satisfies(trait)) {
        return false;
      }

      if (trait instanceof RelHashDistribution) {
        RelHashDistribution t = (RelHashDistribution) trait;
        // Bucket counts must match exactly, so an unset -1 only satisfies another -1.
        if (t.bucketNum != bucketNum) {
          return false;
        }
        if (!t.hasher.equals(hasher)) {
          return false;
        }

        // A join-hasher target accepts either kind, but a non-join-hasher target rejects a
        // join-hasher trait.
        if (t.isJoinHasher) {
          return true;
        } else if (isJoinHasher) {
          return false;
        } else {
          return true;
        }
      } else {
        // A non-hash target that passed the base check (for example ANY or RANDOM) is satisfied.
        assert trait instanceof RelDistribution && ((RelDistribution) trait).getType() != Type.RANGE_DISTRIBUTED;
        return true;
      }
    }

    @Override
    public RelTrait require() {
      return new RelHashDistribution(keys, bucketNum, isJoinHasher, equivalentBitSets, hasher, true);
    }
  }

  /**
   * Hash traits return their bucket count, which can be -1. Range traits return the boundary
   * count, or -1 when they have none, and every other type returns -1. The casts assume the
   * classes defined here.
   */
  public static int getParallelism(RelDistribution distribution) {
    switch (distribution.getType()) {
      case HASH_DISTRIBUTED:
        RelHashDistribution hashDistribution = (RelHashDistribution) distribution;
        return hashDistribution.getBucketNum();
      case RANGE_DISTRIBUTED:
        RelRangeDistribution rangeDistribution = (RelRangeDistribution) distribution;
        if (rangeDistribution.getBoundaryList() != null) {
          return rangeDistribution.getBoundaryList().size();
        } else {
          return -1;
        }
      default:
        return -1;
    }
  }

  /**
   * Unlike apply, a hash trait with no fixed bucket count keeps only the keys that map. For
   * example, keys [0,2] with only 0→1 mapped give hash([1]) when the bucket count is -1, but ANY
   * when it is 8. The result is also ANY if no key survives. Equivalences and the required flag
   * are not carried over, and other types delegate to apply.
   */
  public static RelDistribution partialApply(RelDistribution distribution, Mappings.TargetMapping mapping) {
    switch (distribution.getType()) {
      case HASH_DISTRIBUTED:
        List<Integer> keys = distribution.getKeys();
        if (keys.isEmpty()) {
          return distribution;
        }

        int numBuckets = -1;
        boolean isJoinHasher = false;
        // A hash trait that is not a RelHashDistribution keeps these defaults.
        String hasher = TypeHasher.getDefaultVersion();
        if (distribution instanceof RelHashDistribution) {
          numBuckets = ((RelHashDistribution) distribution).bucketNum;
          isJoinHasher = ((RelHashDistribution) distribution).isJoinHasher;
          hasher = ((RelHashDistribution) distribution).getHasher();
        }

        // Unmapped keys are dropped unless the bucket number is fixed
        List<Integer> newKeys = Lists.newArrayList();
        for (Integer key : keys) {
          int i = mapping.getTargetOpt(key);
          if (i >= 0) {
            newKeys.add(i);
          } else {
            if (numBuckets != -1) {
              return ANY;
            }
          }
        }
        if (newKeys.isEmpty()) {
          return ANY;
        } else {
          return hash(newKeys, numBuckets, isJoinHasher, hasher);
        }
      default:
        return distribution.apply(mapping);
    }
  }

  /**
   * Every other attribute, including the required flag, is kept; non-hash traits come back
   * unchanged.
   */
  public static RelDistribution hashWithBucketNum(RelDistribution distribution, int bucketNum) {
    if (distribution.getType() != RelDistribution.Type.HASH_DISTRIBUTED) {
      return distribution;
    }
    RelHashDistribution hashDistribution = (RelHashDistribution) distribution;
    return OdpsRelDistributions.hash(
            hashDistribution.getKeys(), bucketNum,
            hashDistribution.isJoinHasher(), hashDistribution.getEquivalents(),
            hashDistribution.getHasher() ,hashDistribution.isRequired);
  }

  /**
   * Rebuilds hash and range traits through the factories, which set required to false and canonize
   * the result. Other types, and traits that are not OdpsRelTrait, come back unchanged.
   */
  public static RelDistribution nonRequire(RelDistribution distribution) {
    if (distribution instanceof OdpsRelTrait) {
      switch (distribution.getType()) {
        case HASH_DISTRIBUTED:
          RelHashDistribution hash = (RelHashDistribution) distribution;
          return OdpsRelDistributions.hash(hash.getKeys(), hash.getBucketNum(),
              hash.isJoinHasher, hash.getEquivalents(), hash.getHasher());
        case RANGE_DISTRIBUTED:
          RelRangeDistribution range = (RelRangeDistribution) distribution;
          return OdpsRelDistributions.range(range.getCollation(), range.boundaryList,
                  range.equivalentBitSets);
        default:
          break;
      }
    }
    return distribution;
  }

}

/*
 * Models a range distribution whose ordering comes from a collation rather than the base key list,
 * optionally with one key range per bucket. satisfies compares the collations on their shared
 * prefix. If the target gives no boundaries, it then compares bucket counts; otherwise it checks
 * that each target range contains the local range in the same position. apply remaps collation
 * fields and equivalence bit sets through a column mapping and keeps the boundaries. require and
 * deliver flip the required flag on a canonized copy.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.mapping.Mappings;

/**
 * distribution: range clustered by
 *  ODPS 场景, range -- clustered by 是 ODPS 某种细分的 range
 *
 *  key#1
 *  key#2
 *  ...
 *  key#N
 */
public class RelRangeDistribution extends RelDistributionBase {
  /**
   * Passed to the base as its key list, so the base holds no keys; getKeys derives them from the
   * collation instead.
   */
  private static final ImmutableIntList EMPTY = ImmutableIntList.of();;
  private final RelCollation collation;

  /**
   * 表明各个分区的上下界
   * 如果上下界为 NULL, 说明是一个无界结合, bucketNum 为分区数目
   * (x, +Inf), [x, y], (x, y], (x, y)
   */
  private final ImmutableList<ClusteredByDesc.KeyRange> boundaryList;

  public RelRangeDistribution(
          final RelCollation collation,
          ImmutableList<ClusteredByDesc.KeyRange> boundaryList,
          ImmutableList<ImmutableBitSet> eqiuvalentKeys,
          int bucketNum,
          boolean isRequired) {
    super(RelDistribution.Type.RANGE_DISTRIBUTED, EMPTY, eqiuvalentKeys, bucketNum, isRequired);
    this.collation = collation;
    this.boundaryList = boundaryList;
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + Objects.hash(collation, boundaryList);
  }

  @Override
  public boolean equals(Object obj) {
    // Boundary lists count as equal when they are the same reference, which covers both being
    // null, or when both are non-null and element-wise equal.
    return super.equals(obj) && (obj instanceof RelRangeDistribution
            && collation.equals(((RelRangeDistribution) obj).collation)
            && (this.boundaryList == ((RelRangeDistribution) obj).boundaryList
              || (this.boundaryList != null && ((RelRangeDistribution) obj).boundaryList != null
                    && this.boundaryList.equals(((RelRangeDistribution) obj).boundaryList)))
            && isRequired == ((RelRangeDistribution) obj).isRequired);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(type.shortName);
    if (!collation.getFieldCollations().isEmpty()) {
      sb.append(collation);
    }

    if (this.boundaryList != null) {
      // Prints only the range count and the hash of the list's text to keep the output short; e.g.
      // four ranges print as "[4," followed by that hash and "]".
      sb.append("[").append(boundaryList.size())
              .append(",").append(boundaryList.toString().hashCode()).append("]");
    }

    if (!equivalentBitSets.isEmpty()) {
      sb.append("(");
      sb.append(OdpsRelOptUtils.equivalentBitSetToString(equivalentBitSets));
      sb.append(")");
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
      List<RelFieldCollation> fieldCollations0 = this.getCollation().getFieldCollations();
      List<RelFieldCollation> fieldCollations1 = distribution.getCollation().getFieldCollations();
      // Only the common prefix of the two collations is compared, so collations of different
      // lengths can still match; each pair of fields must agree under equalWithoutKey.
      int size = Math.min(fieldCollations0.size(), fieldCollations1.size());
      for (int i = 0; i < size; ++i) {
        if (!OdpsRelCollations.equalWithoutKey(fieldCollations0.get(i), fieldCollations1.get(i))) {
          return false;
        }
      }

      List<ClusteredByDesc.KeyRange> b2 = distribution.getBoundaryList();
      int bucketNum2 = distribution.getBucketNum();
      // 只需要 bucket 数相同就认为可以 satisfies
      if (b2 == null) {
        if (bucketNum2 == -1) { return true;}
        if (this.boundaryList == null) {
          if (this.bucketNum == -1) { return true; }

          return this.bucketNum == bucketNum2;
        }

        return this.boundaryList.size() == bucketNum2;
      }

      // each required range must contain the matching local range
      if (this.boundaryList == null) {
        return false;
      }

      // Both lists must have the same length, and two empty lists match outright.
      if (this.boundaryList.size() != b2.size()) {
        return false;
      }

      if (this.boundaryList.size() == 0) {
        return true;
      }

      // Pairs each local collation field index with whether it ascends, e.g. [3 ASC, 1 DESC] gives
      // (3, true), (1, false); these are handed to contains with each pair of ranges.
      final List<ClusteredByDesc.KeyInfo> keyInfos = this.collation.getFieldCollations().stream()
              .map(fieldCollation -> new ClusteredByDesc.KeyInfo(fieldCollation.getFieldIndex(),
                      fieldCollation.getDirection() == RelFieldCollation.Direction.ASCENDING)
              ).collect(Collectors.toList());

      int i = 0;
      // Ranges are paired by position: the i-th target range must contain the i-th local range.
      for (ClusteredByDesc.KeyRange b1 : b2) {
        if (!ClusteredByDesc.KeyRange.contains(b1, this.boundaryList.get(i), keyInfos)) {
          return false;
        }

        i++;
      }

      return true;
    }

    // Non-range targets that passed the base check are accepted; the assertion records that a hash
    // target is not expected here.
    assert trait instanceof RelDistribution &&
            ((RelDistribution) trait).getType() !=
                    RelDistribution.Type.HASH_DISTRIBUTED;

    return true;
  }

  public RelCollation getCollation() {
    return this.collation;
  }

  @Nonnull
  @Override
  public ImmutableIntList getKeys() {
    // Keys follow collation order, so [3 ASC, 1 DESC] yields [3, 1].
    List<Integer> keys = new ArrayList<>();
    for (RelFieldCollation relFieldCollation : this.collation.getFieldCollations()) {
      keys.add(relFieldCollation.getFieldIndex());
    }
    return ImmutableIntList.copyOf(keys);
  }

  public ImmutableList<ClusteredByDesc.KeyRange> getBoundaryList() {
    return this.boundaryList;
  }

  public List<Boolean> getOrders() {
    List<Boolean> orders = new ArrayList<>();
    for (RelFieldCollation relFieldCollation : this.collation.getFieldCollations()) {
      // Parallel to getKeys, with true for ascending, so the same collation yields [true, false].
      orders.add(relFieldCollation.getDirection() == RelFieldCollation.Direction.ASCENDING);
    }
    return orders;
  }

  @Override
  public RelDistribution apply(final Mappings.TargetMapping mapping) {
    List<OdpsRelFieldCollation> fields = Lists.newArrayList();
    for (RelFieldCollation f : this.collation.getFieldCollations()) {
      try {
        final int idx = f.getFieldIndex();
        // A negative index means the field is unmapped. Any unmapped field, or an
        // IndexOutOfBoundsException from the lookup, drops the whole distribution to ANY instead
        // of keeping a shorter collation.
        int i = OdpsRelOptUtils.getMappingTargetOpt(mapping, idx);
        if (i >= 0) {
          fields.add(new OdpsRelFieldCollation(i, f.direction, f.nullDirection));
        } else {
          return OdpsRelDistributions.ANY;
        }
      } catch (IndexOutOfBoundsException e) {
        return OdpsRelDistributions.ANY;
      }
    }
    List<ImmutableBitSet> bitSets = OdpsRelDistributions.applyEquivalentBitSet(this.equivalentBitSets, mapping);

    // The boundary list, bucket count and required flag carry over unchanged; only the collation
    // and bit sets are remapped.
    return getTraitDef().canonize(new RelRangeDistribution(OdpsRelCollations.of(fields), this.boundaryList, ImmutableList.copyOf(bitSets), bucketNum, isRequired));
  }

  @Override
  public RelTrait require() {
    if (!isRequired) {
      // Returns a canonized copy with the required flag set; an already required instance is
      // returned as is, and deliver below does the reverse.
      return getTraitDef().canonize(new RelRangeDistribution(collation, this.boundaryList, equivalentBitSets, bucketNum, true));
    }

    return this;
  }

  @Override
  public RelTrait deliver() {
    if (isRequired) {
      return getTraitDef().canonize(new RelRangeDistribution(collation, this.boundaryList, equivalentBitSets, bucketNum, false));
    }

    return this;
  }
};

/*
 * Factories and helpers for data-distribution traits: fixed singleton and broadcast instances,
 * hash distributions over key columns with a bucket number, hasher name and join-hasher flag, and
 * range distributions over a collation with optional boundaries. Every hash and range factory
 * canonizes its result through Calcite's distribution trait def. Hash keys are first put in
 * ascending order, so the key order a caller gives does not matter. partialApply carries a
 * distribution through a column mapping and falls back to ANY when too little survives. The
 * remaining helpers read or replace single properties of a hash distribution.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.hasher.TypeHasher;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.mapping.Mappings;

public class OdpsRelDistributions {
    /**
     * Keyless, with -1 as the bucket number (the same value the hash factories pass when none is
     * given) and the required flag cleared.
     */
    public static final RelDistribution SINGLETON =
        new RelDistributionBase(
            RelDistribution.Type.SINGLETON, ImmutableIntList.of(), ImmutableList.of(), -1, false);
    public static final RelDistribution BROADCAST_DISTRIBUTED =
        new RelDistributionBase(
            RelDistribution.Type.BROADCAST_DISTRIBUTED, ImmutableIntList.of(), ImmutableList.of(), -1, false);
    /**
     * Reuses Calcite's own ANY instance, so it compares equal to ANY produced elsewhere.
     */
    public static final RelDistribution ANY = RelDistributions.ANY;


    /**
     * The short hash overloads pass -1 as the bucket number and false as the join-hasher flag, and
     * resolve the hasher name through TypeHasher.
     */
    public static RelDistribution hash(Collection<? extends Number> columns) {
        return hash(columns, -1, false, TypeHasher.getDefaultVersion());
    }

    public static RelDistribution hash(Collection<? extends Number> columns, String version) {
        return hash(columns, -1, false, TypeHasher.getVersion(version));
    }

    public static RelDistribution hash(Collection<? extends Number> columns, int bucketNum) {
        return hash(columns, bucketNum, false, TypeHasher.getDefaultVersion());
    }

    public static RelDistribution hash(Collection<? extends Number> columns,
                                       int bucketNum,
                                       boolean isJoinHasher,
                                       String hasher) {
        ImmutableIntList list = ImmutableIntList.copyOf(columns);
        // Keys are sorted, e.g. [3, 1] becomes [1, 3], so both orders canonize to one trait. This
        // overload stores no equivalents and clears the required flag.
        if (columns.size() > 1) {
            list = ImmutableIntList.copyOf(Ordering.natural().sortedCopy(list));
        }
        RelHashDistribution trait =
            new RelHashDistribution(list, bucketNum, isJoinHasher, ImmutableList.of(), hasher, false);
        return RelDistributionTraitDef.INSTANCE.canonize(trait);
    }

    public static RelDistribution hash(Collection<? extends Number> columns,
                                       int bucketNum,
                                       boolean isJoinHasher,
                                       ImmutableList<ImmutableBitSet> equivalentBitSets,
                                       String hasher) {
        return hash(columns, bucketNum, isJoinHasher, equivalentBitSets, hasher, false);
    }

    public static RelDistribution hash(Collection<? extends Number> columns,
                                       int bucketNum,
                                       boolean isJoinHasher,
                                       ImmutableList<ImmutableBitSet> equivalentBitSets,
                                       String hasher,
                                       boolean required) {
        ImmutableIntList list = ImmutableIntList.copyOf(columns);
        // A copy is made only when the keys are out of order, so already sorted input is kept as
        // is.
        if (columns.size() > 1 && !Ordering.natural().isOrdered(list)) {
            list = ImmutableIntList.copyOf(Ordering.natural().sortedCopy(list));
        }
        RelHashDistribution trait =
            new RelHashDistribution(list, bucketNum, isJoinHasher, equivalentBitSets, hasher, required);
        return RelDistributionTraitDef.INSTANCE.canonize(trait);
    }

    public static RelDistribution range(Collection<? extends Number> columns) {
        // No boundaries: the null boundary list stays null through the general range factory, and
        // getParallelism then reports -1.
        return range(columns, null);
    }

    public static RelDistribution range(RelCollation collation,
                                        List<ClusteredByDesc.KeyRange> boundaryList) {
        return range(collation, boundaryList, ImmutableList.of(), -1, false);
    }

    public static RelDistribution range(RelCollation collation,
                                        List<ClusteredByDesc.KeyRange> boundaryList,
                                        int bucketNum) {
        return range(collation, boundaryList, ImmutableList.of(), bucketNum, false);
    }

    public static RelDistribution range(RelCollation collation,
                                        List<ClusteredByDesc.KeyRange> boundaryList,
                                        boolean isRequired) {
        return range(collation, boundaryList, ImmutableList.of(), -1, isRequired);
    }

    public static RelDistribution range(RelCollation collation,
                                        List<ClusteredByDesc.KeyRange> boundaryList,
                                        ImmutableList<ImmutableBitSet> equivalentBitSets) {
        return range(collation, boundaryList, equivalentBitSets, -1, false);
    }

    public static RelDistribution range(RelCollation collation,
                                        List<ClusteredByDesc.KeyRange> boundaryList,
                                        ImmutableList<ImmutableBitSet> equivalentBitSets,
                                        int bucketNum, boolean isRequired) {
        ImmutableList<ClusteredByDesc.KeyRange> ranges;
        // A null or already immutable list is used as is; any other list is copied, so later
        // changes by the caller do not reach the trait.
        if (boundaryList == null || boundaryList instanceof ImmutableList) {
            ranges = (ImmutableList<ClusteredByDesc.KeyRange>)boundaryList;
        } else {
            ranges = ImmutableList.copyOf(boundaryList);
        }
        RelRangeDistribution trait = new RelRangeDistribution(collation,
                ranges,
                equivalentBitSets,
                bucketNum,
                isRequired);
        return RelDistributionTraitDef.INSTANCE.canonize(trait);
    }

    public static RelDistribution range(Collection<? extends Number> columns,
                                        List<ClusteredByDesc.KeyRange> boundaryList) {
        ImmutableIntList list = ImmutableIntList.copyOf(columns);
        List<OdpsRelFieldCollation> fieldCollations = new ArrayList<>();
        for (Integer key: list) {
            // a negative key -(n + 1) denotes field n in descending order
            fieldCollations.add(key < 0 ?
                new OdpsRelFieldCollation(-key - 1, RelFieldCollation.Direction.DESCENDING) :
                new OdpsRelFieldCollation(key, RelFieldCollation.Direction.ASCENDING));
        }
        // Keys pass through OdpsRelCollations.of, so a field given twice keeps its first
        // direction, e.g. [2, -3] yields only field 2 ascending.
        return range(OdpsRelCollations.of(fieldCollations), boundaryList);
    }

    public static RelDistribution create(RelDistribution.Type type, List<Integer> keys) {
        // Hash and range get default settings: the default hasher and no bucket number for hash,
        // and no boundaries for range. A type without a case throws UnsupportedOperationException.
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
            throw new UnsupportedOperationException("Distribution type " +
                                                        type + " unsupported.");
        }
    }

    /**
     * Maps every column of each set through the mapping. Columns whose lookup gives a negative
     * target or throws are dropped, and a set left with fewer than two columns is dropped as well,
     * so the result can hold fewer sets than the input. E.g. {1, 4} with 1 mapped to 0 and 4
     * unmapped is removed.
     */
    public static ImmutableList<ImmutableBitSet> applyEquivalentBitSet(
        ImmutableList<ImmutableBitSet> equivalentBitSets,
        Mappings.TargetMapping mapping) {
        List<ImmutableBitSet> bitSets = new ArrayList<>();
        for (ImmutableBitSet b : equivalentBitSets) {
            ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
            for (Integer boxedBit : b) {
                int bit = boxedBit;
                try {
                    int i = OdpsRelOptUtils.getMappingTargetOpt(mapping, bit);
                    if (i >= 0) {
                        builder.set(i);
                    }
                } catch (Exception ignored) {}
            }
            ImmutableBitSet tmp = builder.build();
            if (tmp.cardinality() > 1) {
                bitSets.add(tmp);
            }
        }
        return ImmutableList.copyOf(bitSets);
    }

    public static int getParallelism(RelDistribution distribution) {
        // Hash distributions report their bucket number, which may be -1. Range distributions
        // report the number of boundary entries when there are any. Every other case gives -1.
        switch (distribution.getType()) {
        case HASH_DISTRIBUTED:
            RelHashDistribution hashDistribution = (RelHashDistribution)distribution;
            return hashDistribution.getBucketNum();
        case RANGE_DISTRIBUTED:
            RelRangeDistribution rangeDistribution = (RelRangeDistribution)distribution;
            if (rangeDistribution.getBoundaryList() != null
                    && !rangeDistribution.getBoundaryList().isEmpty()) {
                return rangeDistribution.getBoundaryList().size();
            }
            return -1;
        default:
            return -1;
        }
    }

    public static RelDistribution partialApply(RelDistribution distribution, Mappings.TargetMapping mapping) {
        switch (distribution.getType()) {
        // Hash: each key is mapped in turn. With a bucket number other than -1, one unmapped key
        // turns the whole result into ANY; with -1, unmapped keys are just dropped. E.g. keys [0,
        // 2], where 0 maps to 1 and 2 is unmapped, give a hash on [1] for bucket -1 but ANY for
        // bucket 8.
        case HASH_DISTRIBUTED:
            RelHashDistribution hashDist = (RelHashDistribution)distribution;
            List<Integer> keys = distribution.getKeys();
            if (keys.isEmpty()) {
                return distribution;
            }
            List<Integer> newKeys = com.google.common.collect.Lists.newArrayList();
            for (Integer key : keys) {
                int target = OdpsRelOptUtils.getMappingTargetOpt(mapping, key);
                if (target >= 0) {
                    newKeys.add(target);
                } else if (hashDist.getBucketNum() != -1) {
                    return ANY;
                }
            }
            // When every key is unmapped under bucket -1, nothing is left to hash on, so the
            // result is ANY.
            if (newKeys.isEmpty()) {
                return ANY;
            }
            // Rebuilt through the four-argument hash, so the result has no equivalents and its
            // required flag is cleared.
            return hash(newKeys, hashDist.getBucketNum(), hashDist.isJoinHasher(), hashDist.getHasher());
        case RANGE_DISTRIBUTED:
            RelRangeDistribution rangeDist = (RelRangeDistribution)distribution;
            assert !rangeDist.getKeys().isEmpty();
            RelCollation collation = rangeDist.getCollation();
            List<OdpsRelFieldCollation> fields = com.google.common.collect.Lists.newArrayList();
            boolean partialApplied = false;
            // Range: fields are mapped in collation order, and mapping stops at the first unmapped
            // field, so only the leading mapped part survives. E.g. [3 ASC, 5 DESC] with 3 mapped
            // to 0 and 5 unmapped becomes [0 ASC].
            for (RelFieldCollation fcol: collation.getFieldCollations()) {
                int i = OdpsRelOptUtils.getMappingTargetOpt(mapping, fcol.getFieldIndex());
                if (i < 0) {
                    partialApplied = true;
                    break;
                }
                fields.add(new OdpsRelFieldCollation(i, fcol.direction, fcol.nullDirection));
            }
            if (fields.isEmpty()) {
                return ANY;
            }
            ImmutableList<ImmutableBitSet> bitSets =
                applyEquivalentBitSet(rangeDist.getEquivalents(), mapping);
            // A shortened collation gets no boundary list, while a fully mapped one keeps the
            // original boundaries. The bucket number and required flag fall back to -1 and false.
            return range(OdpsRelCollations.of(fields),
                partialApplied ? null : rangeDist.getBoundaryList(), bitSets);
        default:
            // Singleton, broadcast, ANY and any other type are handled by the distribution's own
            // apply.
            return distribution.apply(mapping);
        }
    }

    public static boolean hasJoinHasher(RelDistribution distribution) {
        // Every non-hash type gives false, so callers need not check the type before asking.
        if (distribution.getType() != RelDistribution.Type.HASH_DISTRIBUTED) {
            return false;
        }
        RelHashDistribution hashDistribution = (RelHashDistribution)distribution;
        return hashDistribution.isJoinHasher();
    }

    /**
     * Non-hash distributions come back unchanged. A hash distribution is rebuilt with the
     * join-hasher flag cleared, keeping its keys, bucket number, equivalents, hasher and required
     * flag.
     */
    public static RelDistribution hashClearJoinHasher(RelDistribution distribution) {
        if (distribution.getType() != RelDistribution.Type.HASH_DISTRIBUTED) {
            return distribution;
        }
        RelHashDistribution hashDistribution = (RelHashDistribution)distribution;
        return hash(hashDistribution.getKeys(), hashDistribution.getBucketNum(),
            false, hashDistribution.getEquivalents(), hashDistribution.getHasher(), hashDistribution.isRequired);
    }

    /**
     * Follows the same pattern as hashClearJoinHasher, replacing only the bucket number.
     */
    public static RelDistribution hashWithBucketNum(RelDistribution distribution, int bucketNum) {
        if (distribution.getType() != RelDistribution.Type.HASH_DISTRIBUTED) {
            return distribution;
        }
        RelHashDistribution hashDistribution = (RelHashDistribution)distribution;
        return hash(hashDistribution.getKeys(), bucketNum, hashDistribution.isJoinHasher(),
            hashDistribution.getEquivalents(), hashDistribution.getHasher(), hashDistribution.isRequired);
    }
}

/*
 * Prunes the buckets of a hash- or range-clustered table scan, using the filter that sits directly
 * above the scan. onMatch calls clusterPrunning, which handles the whole table or each qualified
 * partition. Each one goes through clusterPrunningForOne, which gets the bucket descriptor and
 * passes it to rangePrunning or hashPrunning. In the helpers a null result means "cannot prune,
 * keep as is", and an empty bucket list means no rows can match. The scan is then rebuilt over a
 * table that carries only the surviving buckets, or replaced by an empty relation when nothing is
 * left.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.lot.cbo.exec.Boundary;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.hasher.TypeHasher;
import com.aliyun.odps.lot.cbo.rel.OdpsRelOptPartition;
import com.aliyun.odps.lot.cbo.rel.RelOptPartition;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.type.OdpsTable;
import com.aliyun.odps.lot.cbo.utils.ClusterPruneHelper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilterTableScanClusterPruneRule extends OdpsRelOptRule {

    /**
     * A single shared instance; the class has no instance fields, so one object can serve every
     * planner that registers it.
     */
    final public static RelOptRule INSTANCE = new FilterTableScanClusterPruneRule();
    private static final Log LOG = LogFactory.getLog(FilterTableScanClusterPruneRule.class);

    /**
     * The operand tree matches a Filter whose input is an OdpsLogicalTableScan, both in
     * Convention.NONE, so call.rel(0) is the filter and call.rel(1) is the scan.
     */
    FilterTableScanClusterPruneRule() {
        super(
            operand(Filter.class, Convention.NONE, rel -> true,
                operand(OdpsLogicalTableScan.class,
                    Convention.NONE, rs -> true, any())
            ), "FilterTableScanClusterPruneRule");
    }

    /**
     * Only tables whose cluster type is HASH or RANGE are handled; a null or any other type skips
     * the rule before any metadata is fetched.
     */
    @Override
    public boolean matches(RelOptRuleCall call) {
        final TableScan tableScan = call.rel(1);
        assert tableScan.getTable() instanceof OdpsRelOptTable;
        OdpsRelOptTable table = (OdpsRelOptTable) tableScan.getTable();
        Cluster.ClusterType tp = table.getTable().getCluster().getClusterType();
        return tp != null && (tp == Cluster.ClusterType.HASH || tp == Cluster.ClusterType.RANGE);
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final Filter filter = call.rel(0);
        final TableScan scan = call.rel(1);
        OdpsRelOptTable table = (OdpsRelOptTable) scan.getTable();
        OdpsRelOptTable newTable = clusterPrunning(filter.getCluster(), table, filter.getCondition());
        // This is an identity test: clusterPrunning hands back the very same table object when no
        // bucket could be removed, so no new plan is registered.
        if (newTable == table) {
            return;
        }
        // A null table means every bucket was excluded, so the filter and scan are replaced by an
        // empty relation with the filter's row type.
        if (newTable == null)  {
            RelNode root = call.builder()
                    .push(filter)
                    .empty()
                    .build();
            call.transformTo(root);
        } else {
            RelNode newScan =
                    OdpsLogicalTableScan.create(scan.getCluster(), newTable);
            // The condition is kept because pruning only narrows which buckets are read; rows
            // inside the kept buckets still have to be filtered.
            Filter newFilter = filter.copy(filter.getTraitSet(), newScan, filter.getCondition());
            call.transformTo(newFilter);
        }
        //the original filter will not be executed
        call.getPlanner().setImportance(filter, 0.0);
    }

    /**
     * Two descriptors count as unchanged when they are the same object, including both null, or
     * when both are non-null with equal getNumberOfBuckets. A null paired with a non-null
     * descriptor counts as changed.
     */
    private static boolean changed(ClusteredByDesc info1, ClusteredByDesc info2) {
        if (info1 == info2) {
            return false;
        }
        if (info1 != null && info2 != null) {
            if (info1.getNumberOfBuckets() == info2.getNumberOfBuckets()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each DNF disjunct of the filter must pin every cluster key to one or more point values. For
     * every combination of those values, the per-key hashes are combined and taken modulo
     * numberOfBuckets to give a bucket id, and the ids of all disjuncts are unioned. Any key or
     * disjunct that does not fit this shape makes the method return null, meaning no pruning.
     */
    private static ClusteredByDesc hashPrunning(RelOptCluster relOptCluster, ClusteredByDesc clusteredByDesc, OdpsRelOptTable table, RexNode filter, int numberOfBuckets) {
        // With no buckets listed there is nothing to exclude.
        if (clusteredByDesc.getBuckets().size() == 0) {
            return clusteredByDesc;
        }
        int[] keyIndex = new int[clusteredByDesc.getClusterKeys().size()];
        Type[] keyType = new Type[keyIndex.length];
        for (int i = 0; i < keyIndex.length; i++) {
            ClusteredByDesc.KeyInfo key = clusteredByDesc.getClusterKeys().get(i);
            // keyIndex holds the key's position among the scan's projected columns. A cluster key
            // that is not projected cannot appear in the filter, so no bucket can be ruled out.
            int index = table.getProjects().indexOf(key.getColumnIndex());
            if (index == -1) {
                return null;
            }
            keyIndex[i] = index;
            keyType[i] = ((Column)table.getTable().getTableInternal().getSchema().getColumns().get(key.getColumnIndex())).getType();
        }
        // The key of the returned pair holds the part of the filter that the checker accepts over
        // the key columns; if there is none, the filter says nothing about the keys.
        Pair<RexNode, RexNode> pred = OdpsRelOptUtils.extractInterestedPred(relOptCluster, filter, new TableScanRules.OdpsTableScanPPRRule.DeterministicRexNodeChecker(ImmutableBitSet.of(keyIndex)));
        if (pred.getKey() == null) {
            return null;
        }
        Set<Integer> bucketIds = Sets.newHashSet();
        // After DNF conversion each OR branch is handled on its own and its bucket ids are added
        // to the union. For example, (k=1) OR (k=2) yields two branches, and each contributes one
        // bucket.
        ImmutableList<RexNode> orNodes = RexUtil.flattenOr(ImmutableList.of(RexUtil.toDnf(relOptCluster.getRexBuilder(), pred.getKey())));
        for (RexNode or : orNodes) {
            RexNode keyPred = or;
            List<List<Integer>> keyHashCode = new ArrayList<>();
            for (int i = 0; i < keyIndex.length; i++) {
                if (keyPred == null) {
                    return null;
                }
                // This peels off the predicate on key i; the remainder in getValue() becomes
                // keyPred for the next key, at the end of this loop.
                Pair<RexNode, RexNode> oneKeyPred = OdpsRelOptUtils.extractInterestedPred(relOptCluster,keyPred,
                        new TableScanRules.OdpsTableScanPPRRule.DeterministicRexNodeChecker(ImmutableBitSet.of(keyIndex[i])));
                if (oneKeyPred.getKey() == null) {
                    return null;
                }
                Pair<List<Boundary>, Boolean> boundariesPair = ClusterPruneHelper.rexNodeConvertBoundaries(ImmutableList.of(oneKeyPred.getKey()));
                List<Boundary> colBoundaries = boundariesPair.getKey();
                if (colBoundaries == null || !boundariesPair.getValue()) {
                    return null;
                }
                // Every boundary must be a closed point [v, v]. A range such as k > 5 covers
                // unbounded values that cannot be hashed, so hash pruning is abandoned.
                for (Boundary boundary : colBoundaries) {
                    if (!(ClusteredByDesc.compareValue(boundary.getLower(), boundary.getUpper()) == 0
                            && boundary.getIncludeLower() && boundary.getIncludeUpper())) {
                        return null;
                    }
                }
                List<Integer> tmp = new ArrayList<>();
                for (Boundary boundary : colBoundaries) {
                    try {
                        // The point value is hashed with the key column's type and the
                        // descriptor's hasher; any failure is logged and disables pruning rather
                        // than risking a wrong bucket.
                        tmp.add(OdpsRelOptUtils.generateHashCode(
                                keyType[i], boundary.getLower(), clusteredByDesc.getHasher()));
                    } catch (Exception e) {
                        LOG.warn(e.getMessage());
                        return null;
                    }
                }
                assert !tmp.isEmpty();
                keyHashCode.add(tmp);
                keyPred = oneKeyPred.getValue();
            }
            // For each key, this gives the index range 0..n-1 over its point values. With k1 IN
            // (1,2) and k2 = 3, the ranges are {0,1} and {0}.
            List<ImmutableBitSet> sourceList = keyHashCode.stream().map(oneKey -> ImmutableBitSet.range(oneKey.size())).collect(Collectors.toList());
            OdpsRelOptUtils.PermutationPredicate.apply(sourceList, perm -> {
                // perm holds one value index per key; Ord.zip pairs each key position with its
                // chosen index to look up that key's hash.
                List<Integer> hashValues =
                        Ord.zip((List<Integer>)perm).stream().map(ord -> keyHashCode.get(ord.getKey()).get(ord.getValue())).collect(Collectors.toList());
                // The divisor is the bucket count from the Cluster metadata, and the result is
                // matched against BucketInfo index ids below.
                bucketIds.add((int) (TypeHasher.CombineHashVal(hashValues) % numberOfBuckets));
                return true;
            });
        }
        // Buckets are kept in their original order, and only those whose index id was produced by
        // some combination survive.
        List<ClusteredByDesc.BucketInfo> prunedBuckets = Lists.newArrayList();
        for (ClusteredByDesc.BucketInfo info : clusteredByDesc.getBuckets()) {
            if (bucketIds.contains(info.getIndexId())) {
               prunedBuckets.add(info);
            }
        }
        if (prunedBuckets.size() != clusteredByDesc.getBuckets().size()) {
            return clusteredByDesc.transform(prunedBuckets);
        }
        return clusteredByDesc;
    }

    /**
     * Range pruning over bucket ranges ordered by key. Each target range is located by two binary
     * searches that give a half-open bucket span [j, k), and the buckets in that span are
     * collected. Each search starts at the previous end, so when the targets ascend a bucket is
     * added at most once.
     */
    private static ClusteredByDesc prune(ClusteredByDesc clusteredBy, List<ClusteredByDesc.KeyRange> targets) {
        int start = 0;
        List<ClusteredByDesc.BucketInfo> ret = new ArrayList<>();
        for (int i = 0; i < targets.size(); i++) {
            ClusteredByDesc.KeyRange target = targets.get(i);
            int j, k;
            j = clusteredBy.binarySearch(start, clusteredBy.getNumberOfBuckets(), target.getLower());
            // A negative result encodes the insertion point as -(point)-1, and j ^ -1 recovers it;
            // for example, -3 gives 2.
            if (j < 0) {
                j = j ^ -1;
            }
            else {
                ClusteredByDesc.KeyRange tmp = clusteredBy.getBuckets().get(j).getRange();
                // If bucket j ends exactly at the target's lower key with an inclusive upper
                // bound, but the target excludes that key, the two do not overlap and the span
                // starts at j+1. For example, bucket (..,10] and target (10,..).
                if (ClusteredByDesc.KeyRange.compareKey(tmp.getUpper(), target.getLower(), clusteredBy.getClusterKeys()) == 0
                        && tmp.includeUpper() && !target.includeLower()) {
                    j = j + 1;
                }
            }
            start = j;
            k = clusteredBy.binarySearch(j, clusteredBy.getNumberOfBuckets(), target.getUpper());
            if (k < 0) {
                k = k ^ -1;
            }
            else {
                ClusteredByDesc.KeyRange tmp = clusteredBy.getBuckets().get(k).getRange();
                // k becomes an exclusive end, so bucket k is included unless it starts exactly at
                // a target upper bound that the target excludes. For example, bucket [20,..) and
                // target (..,20) stops before k.
                if (!(ClusteredByDesc.KeyRange.compareKey(tmp.getLower(), target.getUpper(), clusteredBy.getClusterKeys()) == 0
                        && tmp.includeLower() && !target.includeUpper())) {
                    k = k + 1;
                }
            }
            assert k <= clusteredBy.getBuckets().size();
            start = k;
            for (int l = j; l < clusteredBy.getNumberOfBuckets() && l < k; l++) {
                ret.add(clusteredBy.getBuckets().get(l));
            }
        }
        // When every bucket survives, the original descriptor is returned unchanged.
        return  ret.size() == clusteredBy.getNumberOfBuckets() ? clusteredBy : clusteredBy.transform(ret);
    }

    /**
     * Uses the descriptor cached on the partition, or on the table when the partition is null.
     * Otherwise it fetches one and retypes its range bounds before dispatching by cluster type. A
     * null result means no pruning is possible for this table or partition.
     */
    private static ClusteredByDesc clusterPrunningForOne(RelOptCluster relOptCluster, OdpsRelOptTable odpsRelOptTable, RelOptPartition relOptPartition, RexNode filter, Cluster cluster) {
        RexBuilder rexBuilder = relOptCluster.getRexBuilder();
        // A negative bucket count or a missing bucket list in the metadata disables pruning for
        // this table or partition.
        if (cluster.getNumberOfBuckets() < 0 || cluster.getBuckets() == null) {
            return null;
        }
        ClusteredByDesc clusteredByDesc = null;
        if (relOptPartition == null) {
            clusteredByDesc = odpsRelOptTable.getTableClusteredByInfo();
        }
        else {
            clusteredByDesc = relOptPartition.getClusteredBy();
        }
        // A descriptor with zero buckets has nothing to prune and is returned as it is.
        if (clusteredByDesc != null && clusteredByDesc.getNumberOfBuckets() == 0) {
            return clusteredByDesc;
        }
        if (clusteredByDesc == null) {
            // The partition spec is passed only when pruning a single partition; a null spec asks
            // for the table-level descriptor.
            Partition partition = relOptPartition == null ? null : relOptPartition.getPartition().getInnerPartition();
            clusteredByDesc = odpsRelOptTable.fetchClusteredByInfo(partition == null ? null : partition.getPartitionSpec());
            if (clusteredByDesc == null || clusteredByDesc.getBuckets() == null) {
                return null;
            }
            if (clusteredByDesc.getNumberOfBuckets() == 0) {
                return clusteredByDesc;
            }
            //Rebuild the bucket ranges with literal values typed by the table columns.
            OdpsTable table = odpsRelOptTable.getTable();
            List<ClusteredByDesc.BucketInfo> buckets = new ArrayList<>();
            for (int i = 0; i < clusteredByDesc.getBuckets().size(); i++) {
                ClusteredByDesc.BucketInfo bucketInfo = clusteredByDesc.getBuckets().get(i);
                ClusteredByDesc.KeyRange oriRange = bucketInfo.getRange();
                ClusteredByDesc.KeyRange newRange = null;
                if (oriRange != null) {
                    // A range whose lower or upper bound list is empty becomes a null range for
                    // that bucket.
                    if (!oriRange.getLower().isEmpty() && !oriRange.getUpper().isEmpty()) {
                        List<Object> lowers = new ArrayList<>(), uppers = new ArrayList<>();
                        for (int j = 0; j < clusteredByDesc.getClusterKeys().size(); j++) {
                            ClusteredByDesc.KeyInfo info = clusteredByDesc.getClusterKeys().get(j);
                            int idx = info.getColumnIndex();
                            // Each stored bound is turned into a literal of the key column's type
                            // (casting is allowed) and back into a value, so it compares against
                            // filter boundaries of the same type.
                            lowers.add(OdpsRelOptUtils.getLiteralValue((RexLiteral)rexBuilder.makeLiteral(oriRange.getLower().get(j), table.getDataType(idx), true)));
                            uppers.add(OdpsRelOptUtils.getLiteralValue((RexLiteral)rexBuilder.makeLiteral(oriRange.getUpper().get(j), table.getDataType(idx), true)));
                        }
                        newRange = new ClusteredByDesc.KeyRange(lowers, uppers, oriRange.includeLower(), oriRange.includeUpper());
                    }
                }
                // The index id and file paths are carried over; only the range is rebuilt.
                buckets.add(new ClusteredByDesc.BucketInfo(bucketInfo.getIndexId(), newRange, bucketInfo.getFilePaths()));
            }
            clusteredByDesc = clusteredByDesc.transform(buckets);
        }
        if (cluster.getClusterType() == Cluster.ClusterType.RANGE) {
            return rangePrunning(relOptCluster, clusteredByDesc, odpsRelOptTable, filter);
        } else {
            assert cluster.getClusterType() ==  Cluster.ClusterType.HASH;
            return hashPrunning(relOptCluster, clusteredByDesc, odpsRelOptTable, filter, cluster.getNumberOfBuckets());
        }
    }

    /**
     * A null target list means the filter could not be expressed as key ranges, so the null is
     * passed up as "no pruning".
     */
    private static ClusteredByDesc rangePrunning(RelOptCluster relOptCluster, ClusteredByDesc clusteredByDesc, OdpsRelOptTable odpsRelOptTable, RexNode filter) {
        List<ClusteredByDesc.KeyRange> targets = getKeyRangesFromPredicates(relOptCluster, clusteredByDesc, odpsRelOptTable, filter);
        if (targets == null) {
            return null;
        }
        //empty means that the condition is false, then there is no bucket need to scan
        if (targets.isEmpty()) {
            return clusteredByDesc.transform(ImmutableList.of());
        }
        return prune(clusteredByDesc, targets);
    }

    /**
     * There are three outcomes: the same table object when nothing was pruned, null when no bucket
     * or partition is left to read, or a new table carrying the pruned descriptors.
     */
    private static OdpsRelOptTable clusterPrunning(RelOptCluster cluster, OdpsRelOptTable table, RexNode filter) {
        OdpsTable tbl = table.getTable();
        if (!tbl.isPartitioned()) {
            ClusteredByDesc originInfo = table.getTableClusteredByInfo();
            ClusteredByDesc info = clusterPrunningForOne(cluster, table, null, filter,
                    tbl.getCluster());
            // The helper could not prune, so the scan stays as it is.
            if (info == null) {
                return table;
            }
            if (info.getBuckets().isEmpty()) {
                return null;
            }
            if (!changed(originInfo, info)) {
                return table;
            }
            // Qualified partitions and partition predicates are carried over unchanged; only the
            // clustered-by info is replaced.
            return OdpsRelOptTable.create(table, table.getQualifiedPartitions(), table.getPartitionPreds(), info);
        }
        else {
            // No partitions to examine means nothing can be pruned.
            List<RelOptPartition> partitions = ClusterPruneHelper.getQualifiedPartitionOrLimitedAllPartition(table);
            if (partitions == null || partitions.isEmpty()) {
                return table;
            }
            List<RelOptPartition> newPartitions = Lists.newArrayList();
            boolean changed = false;
            for (RelOptPartition p : partitions) {
                Partition partition = p.getPartition().getInnerPartition();
                ClusteredByDesc orginInfo = p.getClusteredBy();
                ClusteredByDesc info = clusterPrunningForOne(cluster, table, p, filter,
                        partition.getCluster());
                // A changed partition is dropped when all its buckets are pruned. If the helper
                // returned null, the partition is rebuilt with null clustered info. An unchanged
                // partition is reused as is.
                if (changed(orginInfo, info))  {
                    changed = true;
                    if (info == null || !info.getBuckets().isEmpty()) {
                        newPartitions.add(OdpsRelOptPartition.create(p.getPartition(),
                                p.getStaticPartitionSpec(), p.getDynamicPartitionSpec(), info,
                                p.getSortedColumnPred(), table.getCanonizer()));
                    }
                } else {
                    newPartitions.add(p);
                }
            }
            // Every partition lost all its buckets, so the caller turns the scan into an empty
            // relation.
            if (newPartitions.isEmpty()) {
                return null;
            }
            if (changed) {
                // Pruning is recorded per partition, so the table-level descriptor is kept as it
                // was.
                return OdpsRelOptTable.create(table, newPartitions, table.getPartitionPreds(),
                        table.getTableClusteredByInfo());
            }
            else {
                return table;
            }
        }
    }

    /**
     * keys holds each cluster key's position among the projected columns, or -1 from indexOf when
     * the key is not projected. The helper turns the filter into per-key boundaries, and returns
     * null when it cannot; those boundaries are then combined into key ranges.
     */
    private static List<ClusteredByDesc.KeyRange> getKeyRangesFromPredicates(
            RelOptCluster relOptCluster, ClusteredByDesc clusteredBy, OdpsRelOptTable odpsRelOptTable, RexNode filter) {
        List<Integer> keys = new ArrayList<>();
        for(int i = 0; i < clusteredBy.getClusterKeys().size(); i++) {
            keys.add(odpsRelOptTable.getProjects().indexOf(clusteredBy.getClusterKeys().get(i).getColumnIndex()));
        }
        List<List<Boundary>> cols =
                ClusterPruneHelper.convertPredicateToBoundaries(relOptCluster, filter, keys);
        if (cols == null) {
            return null;
        }
        return ClusterPruneHelper.convertBoundariesToRanges(cols, clusteredBy.getClusterKeys());
    }
}

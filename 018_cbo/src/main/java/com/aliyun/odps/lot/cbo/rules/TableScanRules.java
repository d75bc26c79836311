/*
 * Defines two Calcite planner rules for table scans. The first turns a logical scan with no
 * convention into a physical scan. When cluster-table shuffle optimization is enabled, it also
 * offers either a scan that carries the table's own distribution and collation, or a union of one
 * scan per partition when all qualified partitions share one trait set. The second rule matches a
 * filter over a scan of a partitioned table and narrows the scan's partition list, first with a
 * metadata range lookup and then by evaluating the partition predicate against each partition. The
 * narrowed scan replaces the original, topped by a filter holding any remaining condition, or by
 * an empty values node when no partition qualifies.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.lot.cbo.MetaManagerWrapper;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.exec.Boundary;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.expr.ExecutorUtils;
import com.aliyun.odps.lot.cbo.expr.JaninoExecutor;
import com.aliyun.odps.lot.cbo.expr.OdpsExecutorImpl;
import com.aliyun.odps.lot.cbo.monitor.MetricsMonitor;
import com.aliyun.odps.lot.cbo.profiling.PlanMetrics;
import com.aliyun.odps.lot.cbo.profiling.PlanProfiling;
import com.aliyun.odps.lot.cbo.rel.OdpsRelBuilder;
import com.aliyun.odps.lot.cbo.rel.OdpsRexCall;
import com.aliyun.odps.lot.cbo.rel.RelOptPartition;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUnion;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.rex.OdpsSimplifiedRexBuilder;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.aliyun.odps.lot.cbo.type.OdpsTable;
import com.aliyun.odps.lot.cbo.type.ThreadCounter;
import com.aliyun.odps.lot.cbo.type.TypeUtil;
import com.aliyun.odps.lot.cbo.utils.ClusterPruneHelper;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.aliyun.odps.lot.cbo.utils.OdpsTimer;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexExecutor;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * OdpsTableScanRule(Physical) 获取table scan算子的目标为：
 * 1、根据分区裁剪条件本质上需要扫描的Partition信息
 * 2、根据读取分区列、Cluster列和Sort列信息修改table scan对于table表trait定义
 */
public abstract class TableScanRules {

    /**
     * Shared by both rules for pruning progress, timing and failure messages.
     */
    private static final Log LOG = LogFactory.getLog(TableScanRules.class);

    /**
     * Shared instance of the rule that turns a logical scan into a physical one.
     */
    public static final RelOptRule PHYSICAL_BUILD_RULE = new OdpsPhysicalTableScanRule();

    /**
     * Shared instance of the partition pruning rule defined below.
     */
    public static final RelOptRule PPR_OPT_RULE = new OdpsTableScanPPRRule();

    /**
     * Registers the plain physical scan first, then at most one more alternative: a copy traited
     * with the table's internal distribution, or a union of per-partition scans.
     */
    public static class OdpsPhysicalTableScanRule extends OdpsRelOptRule {

        public OdpsPhysicalTableScanRule() {
            // Matches any OdpsLogicalTableScan that still has the NONE convention, whatever its
            // inputs.
            super(
                operand(
                    OdpsLogicalTableScan.class,
                    Convention.NONE,
                    rel -> true,
                    any()
                ),
                "OdpsPhysicalTableScanRule"
            );
        }

        @Override
        public void onMatch(RelOptRuleCall call) {
            TableScan scan = call.rel(0);
            assert (scan.getTable() instanceof OdpsRelOptTable);

            // The plain physical scan is registered before any config check, so the planner always
            // keeps this option even when a later step returns early.
            RelNode node = OdpsPhysicalTableScan.create(scan.getCluster(), scan.getTable());
            call.transformTo(node);

            // The distributed copy and the union are only offered when the cluster's config
            // enables cluster-table shuffle optimization.
            OptimizerConfig config = OdpsRelContext.getInstance(scan.getCluster()).getConfig();
            if (!config.enableClusterTableShuffleOptimization()) {
                return;
            }

            OdpsRelOptTable optTable = (OdpsRelOptTable) scan.getTable();
            // A table with a non-ANY internal distribution gets a copy carrying that distribution
            // and the first entry of its collation list, so that list must hold at least one
            // collation here or get(0) throws.
            if (optTable.getInternalDistribution().getType() != RelDistribution.Type.ANY) {
                OdpsRelOptTable newOptTable = optTable.copy(
                        optTable.getInternalDistribution(),
                        optTable.getInternalCollationList().get(0));
                RelNode node2 = OdpsPhysicalTableScan.create(scan.getCluster(), newOptTable);

                // The traited copy must differ in digest from the plain scan; Calcite merges nodes
                // whose digests are equal, so the two would otherwise collapse into one.
                assert !node.recomputeDigest().equals(node2.recomputeDigest());

                call.transformTo(node2);
                // Returning here keeps tables with their own distribution from also going through
                // the per-partition union path.
                return;
            }

            // The union path needs a partition list that was already computed (not null) whose
            // size is at most getTableScanSplitNum; with a split number of 4, three partitions go
            // on and five do not.
            List<RelOptPartition> partitions = ((OdpsRelOptTable) scan.getTable()).getQualifiedPartitions();
            if (partitions != null && partitions.size() <= config.getTableScanSplitNum()) {
                // split returns an empty list when the partitions fall into more than one trait
                // group, or when there are none, and no union is built then.
                List<RelOptTable> splitedtables = split((OdpsRelOptTable) scan.getTable(), node.getTraitSet());
                if (splitedtables.isEmpty()) {
                    return;
                }

                List<RelNode> allTableScans = new ArrayList<>();
                for (RelOptTable subTable : splitedtables) {
                    allTableScans.add(OdpsPhysicalTableScan.create(scan.getCluster(), subTable));
                }

                // All sub-scans come from the same trait group, so the first scan's traits
                // describe every one of them.
                RelTraitSet deliverTrait = allTableScans.get(0).getTraitSet();
                // When the shared distribution is ANY, no union is registered.
                if (((RelDistribution) deliverTrait.getTrait(RelDistributionTraitDef.INSTANCE)).getType()
                        == RelDistribution.Type.ANY) {
                    return;
                }

                // The union delivers the shared distribution and collation of its inputs.
                RelNode unionAll = OdpsPhysicalUnion.create(deliverTrait, allTableScans,
                        deliverTrait.getTrait(RelCollationTraitDef.INSTANCE));

                call.transformTo(unionAll);
            }
        }

        /**
         * Groups the qualified partitions by the trait set derived from each partition's own
         * cluster description, layered on baseTrait. With exactly one group it returns one
         * single-partition copy of the table per partition, each carrying that group's
         * distribution and collation. For example, p1 and p2 with equal cluster specs yield two
         * sub-tables, but adding p3 with a different spec yields an empty list.
         */
        private List<RelOptTable> split(OdpsRelOptTable table, RelTraitSet baseTrait) {
            // LinkedHashMap keeps the groups in first-seen order; the first group is the only one
            // that gets expanded.
            Map<RelTraitSet, List<RelOptPartition>> groupedPartitions = new LinkedHashMap<>();
            for (RelOptPartition partition : table.getQualifiedPartitions()) {
                Partition p = partition.getPartition().getInnerPartition();
                // Derives the distribution and collation pair from this partition's cluster
                // description alone.
                Pair<RelDistribution, RelCollation> subPair = table.getTraitForOnePartition(p.getCluster(), false);
                // Both traits are replaced on the same base, so partitions with equal cluster
                // layouts produce equal trait sets and land under one map key.
                RelTraitSet subTrait = baseTrait.replace(subPair.getKey()).replace(subPair.getValue());
                List<RelOptPartition> partitions = groupedPartitions.get(subTrait);
                if (partitions == null) {
                    partitions = new ArrayList<>();
                    groupedPartitions.put(subTrait, partitions);
                }

                partitions.add(partition);
            }

            List<RelOptTable> subTables = new ArrayList<>();
            // Counts the groups already expanded; reaching a second group discards everything and
            // returns empty.
            int i = 0;
            for (Map.Entry<RelTraitSet, List<RelOptPartition>> entry : groupedPartitions.entrySet()) {
                // 分组超过1个时不做拆分.
                if (i >= 1) {
                    return new ArrayList<>();
                }

                RelTraitSet partitionTrait = entry.getKey();
                for (RelOptPartition subP : entry.getValue()) {
                    // 每个分区单独生成一个子表.
                    subTables.add(table.copy(
                        ImmutableList.of(subP),
                        ImmutableList.of(),
                        null,
                        partitionTrait.getTrait(RelDistributionTraitDef.INSTANCE),
                        partitionTrait.getTrait(RelCollationTraitDef.INSTANCE)));
                }

                i++;
            }

            // Holds one entry per qualified partition, in the order the partitions were listed.
            return subTables;
        }
    }

    /**
     * PPR优化规则：
     *   - PPR（Partition Predicate Reduce）: 对于有bool表达式过滤的底层表扫描，并且存在分区裁剪条件时，此规则：
     * 根据过滤条件识别属于分区裁剪的谓词表达式并替换对应的分区范围；
     * 相关分区列裁剪条件的表达式裁剪（reduce）；
     * 当分区均裁剪完毕后，则把原先带过滤谓词的表剪枝后的表扫描去掉
     */
    public static class OdpsTableScanPPRRule extends OdpsRelOptRule {

        // Marks a predicate range that matches no partition.
        private static final Pair<String, String> EMPTY = Pair.of("~", "!");

        /**
         * Matches a Filter with the NONE convention whose single input is a TableScan that also
         * has the NONE convention. Because the constructor is package-private, the shared instance
         * is built through PPR_OPT_RULE.
         */
        OdpsTableScanPPRRule() {
            super(
                operand(
                    Filter.class,
                    Convention.NONE,
                    filter -> true,
                    operand(TableScan.class, Convention.NONE, scan -> true, any())
                ),
                "OdpsTableScanPPRRule"
            );
        }

        /**
         * A null range means the predicate could not be bounded, so every partition of the table
         * is fetched. The EMPTY marker gives an empty list without any metadata call. Otherwise
         * metadata is queried with the min and max spec strings.
         */
        private List<Partition> getPartitionsByRange(RelOptCluster relOptCluster, RexNode rexNode, OdpsRelOptTable table) {
            Pair<String, String> minMax = getRangeByPredicate(relOptCluster, rexNode, table);
            if (minMax == null) {
                return table.getTable().getPartitions();
            }
            // Compared with equals, so any pair holding the same two strings is treated as the
            // marker.
            if (minMax.equals(EMPTY)) {
                return ImmutableList.of();
            }

            return table.getTable().getPartitionsByRange(minMax.getKey(), minMax.getValue());
        }

        /**
         * Walks the projected table column indices in ascending order, because ImmutableBitSet
         * sorts and dedups them. Columns at or before partStartIdx are counted as non-partition,
         * and a leading run of string-typed partition columns in table order becomes the keys. For
         * example, with 5 table columns of which the last 2 are partition columns, partStartIdx is
         * 3. Projects [0,1,3,4] count 2 non-partition columns and take 3 and 4 as keys, while
         * projects [0,4] take no key and return null.
         */
        private Pair<String, String> getRangeByPredicate(RelOptCluster relOptCluster, RexNode rexNode, OdpsRelOptTable table) {
            int partStartIdx = table.getTable().numColumns() - table.getTable().numPartitionColumns();
            List<Integer> partitionKeys = new ArrayList<>();
            List<RelDataTypeField> dataTypeFields = table.getRowType().getFieldList();
            int numOfNonPartitionColumn = 0;
            List<ClusteredByDesc.KeyInfo> keyInfos = new ArrayList<>();
            int partitionKeyNo = partStartIdx;
            // Each index is mapped back to its position in the projected row, because the
            // predicate and the row type refer to projected positions.
            for (Integer projectIndex : ImmutableBitSet.of(table.getProjects())) {
                // Only the next expected partition column extends the prefix; a projected
                // partition column after a gap ends the walk.
                if (projectIndex == partitionKeyNo) {
                    int indexInRowType = table.getProjects().indexOf(projectIndex);
                    // stop at the first partition column that is not string type
                    if (TypeUtil.isStringType(dataTypeFields.get(indexInRowType).getType())) {
                        partitionKeys.add(indexInRowType);
                        keyInfos.add(new ClusteredByDesc.KeyInfo(indexInRowType, true));
                        partitionKeyNo++;
                    } else {
                        break;
                    }
                } else if (projectIndex <= partStartIdx) {
                    numOfNonPartitionColumn++;
                } else {
                    // Reached by a partition column that is out of sequence, since all earlier
                    // partition columns must be projected for the range to be a prefix.
                    break;
                }
            }
            // Without even a first partition column in the prefix no range can be built, and the
            // caller then reads all partitions.
            if (partitionKeys.isEmpty()) {
                return null;
            }

            // Impl by ClusterPruneHelper if satisfied
            for (int i = partitionKeys.size(); i < table.getTable().numPartitionColumns(); i++) {
                // Pads with placeholder entries (index -1), so the list holds one KeyInfo per
                // partition column of the table, including those past the prefix.
                keyInfos.add(new ClusteredByDesc.KeyInfo(-1, true));
            }

            // A null result means the predicate could not be turned into boundaries, while an
            // empty list means no value can satisfy it.
            List<List<Boundary>> cols = ClusterPruneHelper.convertPredicateToBoundaries(relOptCluster, rexNode, partitionKeys);
            if (cols == null) {
                return null;
            }
            if (cols.isEmpty()) {
                return EMPTY;
            }

            List<ClusteredByDesc.KeyRange> keyRanges = ClusterPruneHelper.convertBoundariesToRanges(cols, keyInfos);
            // Only a single contiguous key range maps to one min and max pair; zero or several
            // ranges fall back to reading all partitions.
            if (keyRanges.isEmpty() || keyRanges.size() > 1) {
                return null;
            }

            // The non-partition count locates the prefix columns in the row type when the spec
            // names are written.
            return convertKeyRangeToMetaRange(keyRanges.get(0), table, numOfNonPartitionColumn);
        }

        /**
         * Builds min and max partition spec strings of the form name=value, joined by "/" across
         * prefix columns. Any null bound element gives null, so no range is used. For example,
         * lower [a, GLOBAL_MIN] and upper [a, GLOBAL_MAX] on a column ds give min "ds=a" and max
         * "ds=a~".
         */
        private Pair<String, String> convertKeyRangeToMetaRange(ClusteredByDesc.KeyRange keyRanges, OdpsRelOptTable table,
                                                                int numOfNonPartitionColumn) {
            StringBuilder min = new StringBuilder();
            StringBuilder max = new StringBuilder();
            for (Ord<Object> ord : Ord.zip(keyRanges.getLower())) {
                if (ord.e == null) {
                    // A null bound element cannot be written into a spec, so the whole range is
                    // dropped.
                    return null;
                }

                Object object = ord.e;
                // GLOBAL_MIN ends the lower spec; at the first position min stays empty, which
                // leaves the range with no lower limit in the spec.
                if (object.equals(ClusteredByDesc.GLOBAL_MIN)) {
                    // min  partition spec is null
                    if (ord.getKey() == 0) {
                        min.append("");
                    }
                    break;
                } else if (object.equals(ClusteredByDesc.GLOBAL_MAX)) {
                    // never happen
                    assert ord.getKey() > 0;
                    break;
                } else {
                    // Field position is the non-partition count plus the key position, which
                    // assumes the prefix columns directly follow the counted non-partition columns
                    // in the row type.
                    RelDataTypeField relDataTypeField = table.getRowType().getFieldList().get(numOfNonPartitionColumn + ord.i);
                    String ptName = relDataTypeField.getName();
                    // Currently only support string partition column.
                    if (TypeUtil.isStringType(relDataTypeField.getType())) {
                        if (ord.getKey() > 0) {
                            min.append("/");
                        }
                        min.append(ptName).append("=").append(object);
                    } else {
                        // A non-string column here aborts planning with a RuntimeException instead
                        // of returning a partial range.
                        throw new RuntimeException("The type of partition column(" + ptName + ") is not string type");
                    }
                }
            }
            // Cleared only when the upper bound reaches GLOBAL_MIN, which ends the upper spec
            // without the trailing tilde.
            boolean needAddMaxTilde = true;
            for (Ord<Object> ord : Ord.zip(keyRanges.getUpper())) {
                if (ord.e == null) {
                    return null;
                }

                Object object = ord.e;
                // GLOBAL_MAX ends the upper spec but keeps the trailing tilde, so a bound starting
                // with GLOBAL_MAX gives max "~".
                if (object.equals(ClusteredByDesc.GLOBAL_MAX)) {
                    // max partition spec is null
                    break;
                } else if (object.equals(ClusteredByDesc.GLOBAL_MIN)) {
                    if (ord.getKey() == 0) {
                        // max partition spec is '~', means are partitions.
                        max.append("~");
                    }
                    // Past the first position, GLOBAL_MIN leaves max as built so far, with no
                    // tilde.
                    needAddMaxTilde = false;
                    break;
                } else {
                    RelDataTypeField relDataTypeField = table.getRowType().getFieldList().get(numOfNonPartitionColumn + ord.i);
                    String ptName = relDataTypeField.getName();
                    // Currently only support string partition column.
                    if (TypeUtil.isStringType(relDataTypeField.getType())) {
                        if (ord.getKey() > 0) {
                            max.append("/");
                        }
                        max.append(ptName).append("=").append(object);
                    } else {
                        throw new RuntimeException("The type of partition column(" + ptName + ") is not string type");
                    }
                }
            }
            // The tilde goes after the last written part, so "ds=a" becomes "ds=a~".
            if (needAddMaxTilde) {
                max.append("~");
            }
            return Pair.of(min.toString(), max.toString());
        }

        @Override
        public void onMatch(RelOptRuleCall call) {
            // Flow: extract the partition-only predicate, pick candidate partitions, evaluate the
            // predicate per partition, then replace the filter and scan with a narrowed scan, an
            // empty values node, or nothing when the result is unchanged.
            final Filter filter = call.rel(0);
            final TableScan scan = call.rel(1);
            assert (scan.getTable() instanceof OdpsRelOptTable);

            OdpsRelOptTable table = (OdpsRelOptTable) scan.getTable();
            OdpsTable tbl = table.getTable();

            RexBuilder rexBuilder = scan.getCluster().getRexBuilder();

            // Unpartitioned tables have nothing to prune, so the rule leaves them unchanged.
            if (!tbl.isPartitioned()) {
                return;
            }

            // The key is the part of the condition that uses only partition columns. The value is
            // the condition to keep above the scan, or null when none needs keeping.
            Pair<RexNode, RexNode> partitionPred = computeInterestingPPRPred(scan.getCluster(), table, filter.getCondition());
            if (LOG.isDebugEnabled()) {
                LOG.debug("filter: " + filter.getCondition() + ", partitionPred.key: " + partitionPred.getKey() +
                        ", partitionPred.value: " + partitionPred.getValue());
            }

            // Without a partition predicate the rule does nothing.
            if (partitionPred.getKey() != null) {
                // A non-null list means this scan was already pruned earlier; it is used both as
                // the starting set and for the no-change check below.
                List<RelOptPartition> orgRelOptParts = table.getQualifiedPartitions();

                RexNode pred = partitionPred.getKey();
                List<Partition> parts;

                // A predicate that is always false or null selects no partition, which later
                // produces the empty values node.
                if (pred.isAlwaysFalse() || RexUtil.isNull(pred)) {
                    // 始终为false
                    parts = Lists.newArrayList();
                } else {
                    // An already pruned scan starts from its current partitions, so a repeated
                    // firing can only narrow them.
                    if (table.getQualifiedPartitions() != null) {
                        parts = table.getQualifiedPartitions().stream().map(p -> {
                            return p.getPartition().getInnerPartition();
                        }).collect(Collectors.toList());
                    } else {
                        try {
                            // A fresh scan starts from the range lookup, which may return every
                            // partition when no range can be derived.
                            parts = getPartitionsByRange(scan.getCluster(), partitionPred.getKey(), table);
                        } catch (MetaException e) {
                            // In offline mode a metadata failure makes the rule give up without
                            // changes; otherwise the exception propagates.
                            if (MetaManagerWrapper.getInstance().isOfflineMode()) {
                                // pt裁剪在离线模式时异常跳过PPR阶段
                                return;
                            } else {
                                throw e;
                            }
                        }
                    }

                    // Only a call is evaluated per partition; any other predicate node keeps the
                    // candidate list as it is.
                    if (pred instanceof RexCall) {
                        Pair<Boolean, List<Partition>> result =
                                getQualifiedPartitions((RexCall) pred, table, parts, rexBuilder, filter.getCluster());
                        // When evaluation fails, the rule leaves the plan unchanged instead of
                        // risking a wrong partition list.
                        if (!result.getKey()) {
                            LOG.info("PPR calculation failed.");
                            return;
                        }
                        parts = result.getValue();
                    }
                }

                List<RelOptPartition> relOptParts = Lists.newArrayList();
                if (orgRelOptParts != null) {
                    // Maps each existing partition's spec string to its RelOptPartition, so
                    // surviving partitions reuse their loaded objects in the order of parts.
                    Map<String, RelOptPartition> relOptMap = Maps.newHashMap();
                    orgRelOptParts.stream().forEach(
                            p -> {
                                RelOptPartition partition = relOptMap.put(p.getPartition()
                                        .getInnerPartition().getPartSpecStr(), p);
                            }
                    );
                    parts.stream().forEach(p -> {
                        relOptParts.add(relOptMap.get(p.getPartSpecStr()));
                    });
                } else {
                    // A fresh scan loads all surviving partition specs in one batch before
                    // converting each partition.
                    table.batchLoadPartitions(
                            parts.stream()
                                    .map(p -> {
                                        return p.getPartitionSpec();
                                    }).collect(Collectors.toList())
                    );
                    OdpsRelOptTable finalTable = table;
                    parts.stream().forEach(
                            p -> {
                                relOptParts.add(OdpsRelOptUtils.convertRelOptPartition(p, finalTable));
                            });
                }


                // Stopping needs both the residual condition and the partition list to match; with
                // no residual condition the result is a bare scan, which this rule's Filter
                // operand no longer matches.
                if (orgRelOptParts != null && partitionPred.getValue() != null) {
                    // 当前裁剪结果同之前一致则退出应用该规则，否则会循环置该规则.
                    if (RexUtil.eq(partitionPred.getValue(), filter.getCondition()) && orgRelOptParts.equals(relOptParts)) {
                        return;
                    }
                }

                // No surviving partition: the filter and scan become a values node with no rows
                // and the scan's row type.
                if (relOptParts.isEmpty()) {
                    OdpsRelBuilder builder = (OdpsRelBuilder) call.builder();
                    RelNode empty = builder.values("", scan.getRowType()).build();
                    call.transformTo(empty);
                    return;
                }

                // The new table carries the surviving partitions and records the partition
                // predicate that selected them.
                table = OdpsRelOptTable.create(table, relOptParts, ImmutableList.of(pred), null);

                RelNode newScan = OdpsLogicalTableScan.create(scan.getCluster(), table);

                // The residual condition stays in a copy of the filter over the new scan; without
                // one, the scan replaces the filter directly.
                if (partitionPred.getValue() != null) {
                    Filter newFilter = filter.copy(filter.getTraitSet(), newScan, partitionPred.getValue());
                    call.transformTo(newFilter);
                } else {
                    call.transformTo(newScan);
                }
            }
        }

        /**
         * Marks the projected row positions whose table column index is at or after partStartIdx,
         * which are the partition columns. The checker then accepts only sub-conditions that
         * reference those positions. For example, projects [0,3,4] with partStartIdx 3 mark
         * positions 1 and 2.
         */
        private Pair<RexNode, RexNode> computeInterestingPPRPred(RelOptCluster cluster, OdpsRelOptTable table,
                                                                 RexNode rexNode) {
            ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
            int partStartIdx = table.getTable().numColumns() - table.getTable().numPartitionColumns();
            for (int i = 0; i < table.getProjects().size(); i++) {
                if (table.getProjects().get(i) >= partStartIdx) {
                    builder.set(i);
                }
            }

            return OdpsRelOptUtils.aggressiveExtractInterestedPred(cluster, rexNode, new DeterministicRexNodeChecker(builder.build()));
        }

        /**
         * Requires a non-null boolean expression and throws otherwise. It is true unless the
         * expression is a null literal or always false.
         */
        private boolean isQualifiedConst(RexNode expr) {
            if (expr == null) {
                throw new UnsupportedOperationException("Unexpected literal: null");
            }

            if (expr.getType().getSqlTypeName() != SqlTypeName.BOOLEAN) {
                throw new UnsupportedOperationException("Unexpected literal type: " + expr.getType());
            }

            return !RexLiteral.isNullLiteral(expr) && !expr.isAlwaysFalse();
        }

        /**
         * Evaluates the partition predicate for every partition and returns the qualified ones.
         * The key of the result is false when the predicate could not be reduced to a literal.
         */
        private Pair<Boolean, List<Partition>> getQualifiedPartitions(RexCall call, OdpsRelOptTable odpsTable,
                                                                      List<Partition> partitionList,
                                                                      RexBuilder rexBuilder, RelOptCluster cluster) {
            // An empty or null list is returned unchanged as a success, so nothing is evaluated.
            if (partitionList == null || partitionList.size() <= 0) {
                // 默认任务没有分区
                return Pair.of(true, partitionList);
            }

            // The try-with-resources below records the latency and count of this pruning pass
            // through the monitor.
            MetricsMonitor monitor = OdpsRelContext.getInstance(cluster).getMonitor();
            List<Partition> qualifiedPartitions = Lists.newArrayList();


            // The timing block covers both the Janino path and the executor fallback.
            try (PlanProfiling ignore = PlanProfiling.latencyAndCount(
                    PlanMetrics.PLAN_PARTITION_PRUNING_LATENCY,
                    PlanMetrics.PLAN_PARTITION_PRUNING_COUNT,
                    LOG,
                    monitor)) {
                long startTimeMillis = System.currentTimeMillis();

                // 优先使用链式表达式计算分区
                boolean enableJaninoExecutor = OdpsRelContext.getInstance(cluster).getConfig().getBool(
                        "odps.optimizer.cbo.enable.janino.executor",
                        false);
                // index counts partitions evaluated and lastIndex marks the count at the last
                // progress log; both are reset before the fallback.
                int index = 0;
                int lastIndex = 0;
                // The Janino path runs only when the config key is true, and it is off by default.
                if (enableJaninoExecutor) {
                    List<RexInputRef> neededFields = new ArrayList<>();
                    // Fills neededFields with the input refs the compiled evaluator reads; a null
                    // result skips straight to the executor path.
                    JaninoExecutor je = JaninoExecutor.of(call, neededFields);
                    if (je != null) {
                        try {
                            LOG.info(String.format("Janino partition prune start, table %s, partition count %d",
                                    odpsTable.getName(), partitionList.size()));
                            long lastTime = System.currentTimeMillis();
                            for (Partition p : partitionList) {
                                index ++;
                                // Progress is checked every 100 partitions and logged only when
                                // more than 2000 ms passed since the last log; 100 partitions over
                                // 2500 ms log "filter 100 in 2500 ms".
                                if (index % 100 == 0) {
                                    long now = System.currentTimeMillis();
                                    if (now - lastTime > 2000) {
                                        LOG.info(String.format("Janino partition prune is running, table %s, filter %d in %d ms",
                                                odpsTable.getName(), index - lastIndex, now - lastTime));
                                        lastTime = now;
                                        lastIndex = index;
                                    }
                                }
                                // Arguments are the partition's spec values in the order of
                                // neededFields, and the result is unboxed as a boolean.
                                boolean r = (boolean) je.evaluate(resolve(p, neededFields, odpsTable));
                                if (r) {
                                    qualifiedPartitions.add(p);
                                }
                            }

                            long latency = System.currentTimeMillis() - startTimeMillis;
                            LOG.info(String.format("Janino partition prune OK, table %s, input %d, output %d, use %d ms",
                                    odpsTable.getName(), partitionList.size(), qualifiedPartitions.size(), latency));
                            // The pruning time is added to the per-thread counter and excluded
                            // from the planner timer when one exists.
                            ThreadCounter.add(ThreadCounter.PATITION_PRUNE, latency);
                            OdpsTimer timer = OdpsRelContext.getInstance(cluster).getTimer();
                            if (timer != null) {
                                timer.incrementExcludedMillis(latency);
                            }

                            return Pair.of(true, qualifiedPartitions);
                        } catch (InvocationTargetException e) {
                            LOG.info(String.format("Janino partition fail, table %s, filter %d, err : %s",
                                    odpsTable.getName(), index, e.getMessage()));
                            // A failure during evaluation discards partial results and falls
                            // through to the executor path, which starts again from the first
                            // partition.
                            qualifiedPartitions.clear();
                        }
                    }
                }

                index = 0;
                lastIndex = 0;
                LOG.info(String.format("Partition prune start, table %s, partition count %d",
                        odpsTable.getName(), partitionList.size()));
                // The planner's executor must be an OdpsExecutorImpl, because reduce is called
                // through that cast below.
                RexExecutor executor = cluster.getPlanner().getExecutor();
                // Reduction runs with a simplified builder over the same type factory in place of
                // the cluster's builder.
                rexBuilder = new OdpsSimplifiedRexBuilder(rexBuilder.getTypeFactory());
                PartitionGroupGenerator generator = new PartitionGroupGenerator(
                    loadPartitionRef(call, odpsTable),
                    partitionList,
                    rexBuilder
                );

                //odps_ex_eval(1)=1, contains execute call, reduce failed, down cast to java call, to speed up;
                RexCallReplacer callReplacer = new RexCallReplacer();
                // The rewrite runs once before the loop, so every partition is evaluated against
                // the same rewritten call.
                call = (RexCall) call.accept(callReplacer);

                long lastTime = System.currentTimeMillis();
                // Each group holds one partition, so each iteration evaluates the call for exactly
                // one partition.
                while (generator.hasNext()) {
                    index ++;
                    if (index % 100 == 0) {
                        long now = System.currentTimeMillis();
                        if (now - lastTime > 2000) {
                            LOG.info(String.format("partition prune is running, table %s, filter %d in %d ms",
                                    odpsTable.getName(), index - lastIndex, now - lastTime));
                            lastTime = now;
                            lastIndex = index;
                        }
                    }
                    PartitionGroup group = generator.next();

                    // The group's map supplies values by input index for the call's input refs,
                    // and the single reduced expression lands in result.
                    List<RexNode> result = Lists.newArrayList();
                    ((OdpsExecutorImpl) executor).reduce(
                        rexBuilder,
                        ImmutableList.of(call),
                        group.predicate,
                        result
                    );

                    // Reduce failed.
                    if (!RexUtil.isLiteral(result.get(0), false)) {
                        // One partition that does not reduce to a literal fails the whole pass,
                        // and the caller then keeps the scan unchanged.
                        LOG.info("Reduce failed. rexNode: " + call + ", result: " + result.get(0));
                        return Pair.of(false, null);
                    }

                    // A partition is kept when its reduced literal is neither null nor false.
                    if (isQualifiedConst(result.get(0))) {
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Get qualified partitions: " + group.partitions);
                        }
                        qualifiedPartitions.addAll(group.partitions);
                    }
                }

                // Latency is measured from the start of the pass, so it includes any failed Janino
                // attempt.
                long latency = System.currentTimeMillis() - startTimeMillis;
                LOG.info(String.format("Partition prune OK, table %s, input %d, output %d, use %d ms",
                        odpsTable.getName(), partitionList.size(), qualifiedPartitions.size(), latency));
                ThreadCounter.add(ThreadCounter.PATITION_PRUNE, latency);
                OdpsTimer timer = OdpsRelContext.getInstance(cluster).getTimer();
                if (timer != null) {
                    timer.incrementExcludedMillis(latency);
                }
                return Pair.of(true, qualifiedPartitions);
            }
        }

        /**
         * For each needed ref, maps its row position through the projects to a table column name
         * and reads that name's value from the partition spec. Values stay as read from the spec,
         * without type conversion.
         */
        private Object[] resolve(Partition p, List<RexInputRef> neededFields, OdpsRelOptTable odpsTable) {
            Object[] r = new Object[neededFields.size()];
            for (int i = 0; i < neededFields.size(); i ++) {
                String fieldName = odpsTable.getTable().getFieldName(odpsTable.getProjects().get(neededFields.get(i).getIndex()));
                r[i] = p.getPartitionSpec().get(fieldName);
            }

            return r;
        }

        /**
         * TINYINT and SMALLINT are parsed as Integer too; any type other than the listed integer
         * and character types throws.
         */
        private Object getValue(String strVal, RelDataType type) {
            switch (type.getSqlTypeName()) {
                case TINYINT:
                case SMALLINT:
                case INTEGER:
                    return Integer.parseInt(strVal);
                case BIGINT:
                    return Long.parseLong(strVal);
                case CHAR:
                case VARCHAR:
                    return strVal;
                default:
                    throw new UnsupportedOperationException("Value (" + strVal + ") with type " + type);
            }
        }

        /**
         * Maps the table column name behind each distinct input ref of the call to that ref; the
         * generator uses these names to look up spec values.
         */
        private ImmutableMap<String, RexInputRef> loadPartitionRef(RexCall call, OdpsRelOptTable odpsTable) {
            ImmutableMap.Builder<String, RexInputRef> builder = ImmutableMap.builder();
            for (RexInputRef partInput : OdpsRelOptUtils.findUniqueInputRef(call)) {
                builder.put(odpsTable.getTable().getFieldName(odpsTable.getProjects().get(partInput.getIndex())), partInput);
            }

            return builder.build();
        }

        /**
         * Class that check whether a given RexNode contains any column reference except the ones in table
         * partition columns. We intend to find those most aggressive qualifiers that no longer required
         * after PPR(partition pruning)
         */
        public static class DeterministicRexNodeChecker extends RexVisitorImpl<Boolean> {
            /**
             * Projected row positions that may appear in an accepted expression.
             */
            private final ImmutableBitSet ignoreFieldIndexes;

            public DeterministicRexNodeChecker(ImmutableBitSet ignoreFieldIndexes) {
                // Passing true makes the visitor descend into operands.
                super(true);
                this.ignoreFieldIndexes = ignoreFieldIndexes;
            }

            @Override
            public Boolean visitLiteral(RexLiteral literal) {
                // Literals never block a sub-condition from being treated as partition-only.
                return true;
            }

            @Override
            public Boolean visitInputRef(RexInputRef inputRef) {
                // A column reference is accepted only when it points at a partition position.
                return isValidField(inputRef.getIndex());
            }

            private boolean isValidField(int index) {
                // A null index set rejects every column reference.
                return ignoreFieldIndexes != null && ignoreFieldIndexes.get(index);
            }

            /**
             * only allow deterministic udf and executable builtin function.
             */
            @Override
            public Boolean visitCall(RexCall call) {
                // The first operand that fails makes the whole call fail, so one non-partition
                // reference anywhere rejects the expression.
                for (RexNode operand : call.operands) {
                    Boolean oResult = operand.accept(this);
                    if (!oResult) {
                        return oResult;
                    }
                }

                // Operands passing is not enough: the operator must be deterministic, and a
                // builtin must also be executable.
                OdpsSqlFunction operator = OdpsSqlFunction.copy(call.getOperator());
                return operator.isDeterministic()
                    && (!operator.isBuiltin()
                    || ExecutorUtils.isExecutableBuiltinFunction(call));
            }
        }

        /**
         * Walks the partition list one at a time and turns each partition's spec into parameter
         * values keyed by input ref index, for the executor to substitute while reducing the
         * predicate.
         */
        static class PartitionGroupGenerator implements Iterator<PartitionGroup> {
            private final ImmutableMap<String, RexInputRef> partitionRefMap;
            private final List<Partition> partitions;
            private final RexBuilder rexBuilder;
            private int currentIndex = 0;
            /**
             * One map is filled in place on every next call and handed to each group, so a group's
             * values hold only until next is called again.
             */
            private Map<Integer, Object> parameters;

            PartitionGroupGenerator(ImmutableMap<String, RexInputRef> partitionRefMap, List<Partition> partitions,
                                    RexBuilder rexBuilder) {
                this.partitionRefMap = partitionRefMap;
                this.partitions = partitions;
                this.rexBuilder = rexBuilder;
                parameters = Maps.newHashMapWithExpectedSize(partitionRefMap.size());
            }

            @Override
            public boolean hasNext() {
                // True while currentIndex is inside the list; an empty list gives false at once.
                return currentIndex < partitions.size() && currentIndex >= 0;
            }

            @Override
            public PartitionGroup next() {
                if (!hasNext()) {
                    // Returns null when exhausted instead of throwing NoSuchElementException.
                    return null;
                }

                // Parameters must be filled before nextPartition, since both read the partition at
                // currentIndex.
                updatePredicate();

                ImmutableList.Builder<Partition> builder = ImmutableList.builder();

                // Each group holds a single partition.
                builder.add(getPartition());
                nextPartition();

                // The parameters map is reused across groups.
                return new PartitionGroup(parameters, builder.build());
            }

            private void nextPartition() {
                currentIndex ++;
            }

            private Partition getPartition() {
                return partitions.get(currentIndex);
            }

            private void updatePredicate() {
                PartitionSpec spec = getPartition().getPartitionSpec();
                for (String key : spec.keys()) {
                    if (partitionRefMap.containsKey(key)) {
                        RexInputRef inputRef = partitionRefMap.get(key);
                        // Only spec keys that the predicate references are set, each value
                        // normalized to its ref's type.
                        parameters.put(inputRef.getIndex(), OdpsRexUtil.normalizePartValue(spec.get(key),inputRef.getType()));
                    }
                }
            }
        }

        // don't mutate internal status.
        static class PartitionGroup {
            /**
             * Parameter values keyed by input ref index, used by the executor when reducing the
             * predicate.
             */
            public Map<Integer, Object> predicate;
            /**
             * The partitions that are kept when the predicate reduces to a qualifying literal.
             */
            public ImmutableList<Partition> partitions;

            PartitionGroup(Map<Integer, Object> predicate, ImmutableList<Partition> partitions) {
                this.predicate = predicate;
                this.partitions = partitions;
            }
        }
    }

    /**
     * Rewrites bottom-up: operands are rewritten first, then each OdpsRexCall is wrapped as an
     * ExecuteRexCall for the executor, and other calls pass through as rebuilt by the base class.
     */
    private static class RexCallReplacer extends RexShuttle {
        @Override
        public RexNode visitCall(RexCall call) {
            // Visiting children first means nested OdpsRexCall operands are already wrapped before
            // their parent is checked.
            call = (RexCall) super.visitCall(call);
            if (call instanceof OdpsRexCall) {
                return new OdpsExecutorImpl.ExecuteRexCall((OdpsRexCall)call);
            }
            return call;
        }
    }

}

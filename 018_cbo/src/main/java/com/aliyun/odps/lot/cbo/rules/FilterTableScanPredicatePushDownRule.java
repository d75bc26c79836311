/*
 * Pushes the part of a filter condition that constrains a table's sort key columns into the scan,
 * where it is stored as per-column predicates on the table or on each qualifying partition. The
 * rule fires only on a logical Filter over a logical OdpsLogicalTableScan whose table is hash or
 * range clustered. onMatch calls predicatesPushDown, which chooses the table-level path or the
 * per-partition path and calls predicatePushDownForOne once per storage descriptor. A null result
 * at any level means no predicate was added or narrowed, and it makes onMatch leave the plan
 * alone.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.rel.OdpsRelOptPartition;
import com.aliyun.odps.lot.cbo.rel.RelOptPartition;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.utils.ClusterPruneHelper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;

/**
 * 谓词下推。将{@link Filter}中的条件下推到{@link TableScan}中。
 */
public class FilterTableScanPredicatePushDownRule extends OdpsRelOptRule {

  /**
   * Singleton used for registration; the rule declares no fields, so matches and onMatch depend
   * only on the call passed in.
   */
  public final static RelOptRule INSTANCE = new FilterTableScanPredicatePushDownRule();

  FilterTableScanPredicatePushDownRule() {
    // Operand tree: a Filter whose input is an OdpsLogicalTableScan, both still in the logical
    // NONE convention; the lambdas accept every node, so all narrowing is left to matches.
    super(
        operand(Filter.class, Convention.NONE, relNode -> true,
                operand(OdpsLogicalTableScan.class, Convention.NONE, tableScan -> true, any())),
        "FilterTableScanPredicatePushDownRule");
  }

  @Override
  public boolean matches(RelOptRuleCall call) {
    // Index 1 is the scan, following the operand order given in the constructor.
    TableScan tableScan = call.rel(1);
    OdpsRelOptTable odpsOptTable = (OdpsRelOptTable) tableScan.getTable();
    Cluster.ClusterType clusterType = odpsOptTable.getTable().getCluster().getClusterType();
    // Only HASH and RANGE pass; a table with a null cluster type yields false.
    return clusterType != null && (clusterType == Cluster.ClusterType.HASH
                                   || clusterType == Cluster.ClusterType.RANGE);
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Filter filter = call.rel(0);
    TableScan scan = call.rel(1);
    assert scan.getTable() instanceof OdpsRelOptTable;
    OdpsRelOptTable table = (OdpsRelOptTable) scan.getTable();
    // Null means no sort key predicate was added or narrowed; returning early here is what ends
    // repeated firing on a scan that was already rewritten.
    RelOptTable newTable = predicatesPushDown(scan.getCluster(), table, filter.getCondition());

    if (newTable == null) {
      return;
    }

    RelNode newScan = OdpsLogicalTableScan.create(scan.getCluster(), newTable);

    // The full original condition stays above the new scan, so the pushed predicates add to the
    // filtering rather than replace it.
    Filter newFilter =
        filter.copy(filter.getTraitSet(), newScan,
                    filter.getCondition());
    call.transformTo(newFilter);

    // Zero importance tells the planner to stop spending effort on the original filter, leaving
    // the rewritten subtree as the one explored.
    call.getPlanner().setImportance(filter, 0.0);

  }

  OdpsRelOptTable predicatesPushDown(RelOptCluster relOptCluster,
                                     OdpsRelOptTable table,
                                     RexNode filter) {
    // Unpartitioned tables keep sort key predicates at table level, keyed by column index, and the
    // partition list is carried over unchanged.
    if (!table.getTable().isPartitioned()) {
      List<ClusteredByDesc.KeyInfo>
          keys =
          table.getSortedKeyInfo(table.getTable().getStorageDescriptor());
      Map<Integer, RexNode>
          newPredicate =
          predicatePushDownForOne(filter, keys, relOptCluster,
                                  table.getTableSortedColumnPred());

      if (newPredicate != null) {
        return OdpsRelOptTable.create(table, table.getQualifiedPartitions(), newPredicate);
      }
      return null;
    } else {
      // Partitioned tables hold predicates per partition, because each partition has its own
      // storage descriptor and so its own sort keys.
      List<RelOptPartition>
          partitions =
          ClusterPruneHelper
              .getQualifiedPartitionOrLimitedAllPartition(table);
      // No partitions to annotate means there is nothing to push.
      if (partitions == null || partitions.isEmpty()) {
        return null;
      }

      List<RelOptPartition> newPartitions = Lists.newArrayList();
      boolean changed = false;
      for (RelOptPartition p : partitions) {
        Partition partition = p.getPartition().getInnerPartition();
        Map<Integer, RexNode> predicates = p.getSortedColumnPred();
        List<ClusteredByDesc.KeyInfo>
            keys =
            table.getSortedKeyInfo(partition.getStorageDescriptor());
        Map<Integer, RexNode>
            newPredicate =
            predicatePushDownForOne(filter, keys, relOptCluster,
                                    predicates);

        // Only partitions that gained a predicate are rebuilt; the others are reused as they are.
        if (newPredicate != null) {
          changed = true;
          newPartitions.add(OdpsRelOptPartition
                                .create(p.getPartition(), p.getStaticPartitionSpec(),
                                        p.getDynamicPartitionSpec(), p.getClusteredBy(),
                                        newPredicate, table.getCanonizer()));
        } else {
          newPartitions.add(p);
        }
      }
      // Returning null instead of a copy keeps onMatch from producing a scan that is identical to
      // the old one.
      if (!changed) {
        return null;
      }
      // Table-level predicates are kept as they were; only the partition list is replaced.
      return OdpsRelOptTable.create(table, newPartitions, table.getTableSortedColumnPred());
    }
  }

  /**
   * 将filter下推到一个Partition上。
   * @param predicates 为Table或Partition上已有的谓词。
   * @return 如果发现了有效的谓词，则返回会将filter作为谓词添加到{@link
   *         RelOptPartition#getSortedColumnPred()}或{@link
   * OdpsRelOptTable#getTableSortedColumnPred()}中, 否则返回null。
   */
  private Map<Integer, RexNode> predicatePushDownForOne(RexNode filter,
                                                        List<ClusteredByDesc.KeyInfo> keys,
                                                        RelOptCluster relOptCluster,
                                                        Map<Integer, RexNode> predicates) {
    RexBuilder rexBuilder = relOptCluster.getRexBuilder();
    // A table or partition without sort keys cannot take predicates.
    if (keys == null || keys.isEmpty()) {
      return null;
    }

    boolean isChanged = false;
    RexNode next = filter;
    // Keys are walked in sort order, and each takes its own part of the condition, so only a
    // leading run of keys receives predicates: with keys (a, b, c) and a filter on a and c only, a
    // gets one, b yields nothing and the loop stops, so c gets none.
    for (ClusteredByDesc.KeyInfo sortKey : keys) {
      if (next == null) {
        break;
      }
      // -1 marks a key with no column index; that key and every later key are skipped.
      if (sortKey.getColumnIndex() == -1) {
        break;
      }

      // The checker is built over this one column's index; the pair's key is used as this column's
      // predicate and its value as the rest of the condition, which the next key works on.
      Pair<RexNode, RexNode>
          extract =
          OdpsRelOptUtils.extractInterestedPred(
              relOptCluster,
              next,
              new TableScanRules.OdpsTableScanPPRRule.DeterministicRexNodeChecker(
                  ImmutableBitSet.of(sortKey.getColumnIndex())));

      RexNode pred = extract.getKey();
      if (pred == null) {
        break;
      }

      // An existing predicate on the column is ANDed with the new one, and the result is compared
      // with the old predicate both structurally and as key ranges. If either comparison finds
      // them equal, the key is left alone but the loop still moves on. This check is what makes a
      // second firing with the same filter return null.
      if (predicates != null) {
        RexNode old = predicates.get(sortKey.getColumnIndex());
        if (old != null) {
          pred = RexUtil.composeConjunction(rexBuilder, ImmutableList.of(pred, old), true);
          List<ClusteredByDesc.KeyRange>
              oldKeyRange =
              getSortedRanges(rexBuilder, sortKey, old);
          if (RexUtil.eq(old, pred) || ClusterPruneHelper.eq(
              getSortedRanges(rexBuilder, sortKey, pred), oldKeyRange, sortKey)) {
            next = extract.getValue();
            continue;
          }
        }
      }

      isChanged = true;
      // Writes go into the map that was passed in when there is one, so the returned map is that
      // same object; a fresh map is made only when the table or partition had none.
      if (predicates == null) {
        predicates = new HashMap<>();
      }
      predicates.put(sortKey.getColumnIndex(), pred);
      next = extract.getValue();
    }

    if (!isChanged) {
      return null;
    }

    return predicates;
  }

  /**
   * Wraps one key and one predicate in the single-entry list and map that
   * calculateSortedRangesForOne takes, so two predicates on the same column can be compared as key
   * ranges rather than as expressions.
   */
  private List<ClusteredByDesc.KeyRange> getSortedRanges(RexBuilder rexBuilder,
                                                         ClusteredByDesc.KeyInfo keyInfo,
                                                         RexNode predicate) {
    List<ClusteredByDesc.KeyInfo> keys = Lists.newArrayList(keyInfo);
    Map<Integer, RexNode> preds = Maps.newHashMap();
    preds.put(keyInfo.getColumnIndex(), predicate);
    return ClusterPruneHelper.calculateSortedRangesForOne(rexBuilder, keys, preds);
  }
}

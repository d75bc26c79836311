/*
 * Holds one table partition as the optimizer sees it: the stored partition, static and dynamic
 * partition values, clustering, and predicates on sorted columns keyed by column index. Instances
 * come from create and are not changed afterwards; mergeSortedColumnPredWith returns a new
 * instance. The spec comes from the static values when there are any, else from the stored
 * partition. The qualified name appends the sorted-column predicates, optionally shortened by the
 * canonizer, so partitions that differ only in those predicates get different names.
 */
package com.aliyun.odps.lot.cbo.rel;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.type.OdpsPartition;
import com.aliyun.odps.lot.cbo.utils.Canonizer;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.TreeMap;

import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;

/**
 * A partition of a scanned or written table, with the cluster buckets left after pruning and the
 * predicates on its sorted columns.
 */
public class OdpsRelOptPartition implements RelOptPartition {
  /**
   * Provides the storage descriptor, collation and distribution, and the spec whenever no static
   * values are given.
   */
  private final OdpsPartition partition;
  /**
   * Partition column name to constant value; null or empty means the spec is read from partition
   * instead.
   */
  private final Map<String, RexLiteral> staticPartitionSpec;
  private final Map<String, Object> dynamicPartitionSpec;
  private final ClusteredByDesc clusteredBy;
  /**
   * Column index to predicate; null and empty both mean no predicate, since getQaulifiedName
   * treats them alike.
   */
  private final Map<Integer, RexNode> sortedColumnPred;
  /**
   * May be null, in which case the name holds the full predicate text.
   */
  private final Canonizer<Integer> canonizer;

  protected OdpsRelOptPartition(OdpsPartition partition,
                                Map<String, RexLiteral> staticPartitionSpec,
                                Map<String, Object> dynamicPartitionSpec,
                                ClusteredByDesc clusteredBy,
                                Map<Integer, RexNode> sortedColumnPred,
                                Canonizer<Integer> canonizer) {
    this.partition = partition;
    this.staticPartitionSpec = staticPartitionSpec;
    this.dynamicPartitionSpec = dynamicPartitionSpec;
    this.clusteredBy = clusteredBy;
    this.sortedColumnPred = sortedColumnPred;
    this.canonizer = canonizer;
  }

  public static OdpsRelOptPartition create(OdpsPartition partition,
                                           Map<String, RexLiteral> staticPartitionSpec,
                                           Map<String, Object> dynamicPartitionSpec,
                                           ClusteredByDesc clusteredBy,
                                           Map<Integer, RexNode> sortedColumnPred,
                                           Canonizer<Integer> canonizer) {
    return new OdpsRelOptPartition(partition, staticPartitionSpec, dynamicPartitionSpec,
        clusteredBy, sortedColumnPred, canonizer);
  }

  /**
   * Keeps only the sorted columns constrained in both partitions; differing predicates on a column
   * are joined by OR, as the merged scan returns the rows of either side.
   */
  public RelOptPartition mergeSortedColumnPredWith(RelOptPartition that, RexBuilder rexBuilder) {
    // The result stays null when either side has no predicates: an unconstrained side admits every
    // row, so no column constraint survives the merge.
    Map<Integer, RexNode> merged = null;
    if (sortedColumnPred != null && that.getSortedColumnPred() != null) {
      merged = Maps.newHashMap();
      for (Map.Entry<Integer, RexNode> entry : sortedColumnPred.entrySet()) {
        RexNode thatRex = that.getSortedColumnPred().get(entry.getKey());
        // A column constrained on only one side is dropped, because the other side may return any
        // value in it.
        if (thatRex != null) {
          RexNode newRex = thatRex;
          if (!entry.getValue().equals(thatRex)) {
            // For example, x > 5 on this side and x < 2 on the other become x > 5 OR x < 2; the
            // final flag only matters for an empty list, which two terms never form.
            newRex = RexUtil.composeDisjunction(rexBuilder,
                Lists.newArrayList(entry.getValue(), thatRex), true);
          }
          merged.put(entry.getKey(), newRex);
        }
      }
      // An empty map is turned into null so callers see a single form of "no predicates".
      if (merged.isEmpty()) {
        merged = null;
      }
    }
    // Every field other than the predicates comes from this partition; the other partition's
    // specs, clustering and canonizer are not used.
    return create(partition, staticPartitionSpec, dynamicPartitionSpec, clusteredBy, merged,
        canonizer);
  }

  @Override
  public Map<String, RexLiteral> getStaticPartitionSpec() {
    return staticPartitionSpec;
  }

  @Override
  public OdpsPartition getPartition() {
    return partition;
  }

  @Override
  public PartitionSpec getPartitionSpec() {
    // A written partition is named by its static values: it may not exist yet.
    if (staticPartitionSpec != null && !staticPartitionSpec.isEmpty()) {
      PartitionSpec spec = new PartitionSpec();
      // getValue2 yields the literal's plain Java value, so a character literal 'a' contributes a,
      // without quotes.
      staticPartitionSpec.forEach((k, v) -> spec.set(k, String.valueOf(v.getValue2())));
      return spec;
    }
    // Reached for a scan of an existing partition, or a write that has no static values.
    return partition.getInnerPartition().getPartitionSpec();
  }

  @Override
  public ClusteredByDesc getClusteredBy() {
    return clusteredBy;
  }

  @Override
  public Map<Integer, RexNode> getSortedColumnPred() {
    return sortedColumnPred;
  }

  @Override
  public StorageDescriptor getSd() {
    return partition.getStorageDescriptor();
  }

  @Override
  public Map<String, Object> getDynamicPartitionSpec() {
    return dynamicPartitionSpec;
  }

  @Override
  public String getQaulifiedName() {
    if (sortedColumnPred == null || sortedColumnPred.isEmpty()) {
      return getQualifiedNameWithoutPred();
    }
    // Predicates are listed by column so equal maps give equal names.
    String pred = new TreeMap<>(sortedColumnPred).toString();
    // The predicate text goes in braces after the spec; with a canonizer it is replaced by the
    // canonizer's value for that text, which keeps long predicates out of the name.
    return getQualifiedNameWithoutPred() + "{"
        + (canonizer == null ? pred : String.valueOf(canonizer.canonize(pred))) + "}";
  }

  @Override
  public String getQualifiedNameWithoutPred() {
    // Goes through getPartitionSpec, so a write is named by its static target and a scan by the
    // stored partition.
    return getPartitionSpec().toString();
  }

  @Override
  public RelCollation getCollation() {
    return partition.getCollation();
  }

  @Override
  public RelDistribution getDistribution() {
    return partition.getDistribution();
  }

  @Override
  public String toString() {
    // The printed form includes the predicates, so two merges that ended with different predicates
    // print differently.
    return getQaulifiedName();
  }
}

// End OdpsRelOptPartition.java

/*
 * Gives access to a partition's static spec as literal values, its dynamic spec as plain objects,
 * its partition object and spec, clustering, storage descriptor, sorted-column predicates keyed by
 * integer, collation, distribution and two qualified names.
 */
package com.aliyun.odps.lot.cbo.rel;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.type.OdpsPartition;

import java.util.Map;

import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;

public interface RelOptPartition {
  Map<String, RexLiteral> getStaticPartitionSpec();

  OdpsPartition getPartition();

  PartitionSpec getPartitionSpec();

  ClusteredByDesc getClusteredBy();

  Map<Integer, RexNode> getSortedColumnPred();

  StorageDescriptor getSd();

  Map<String, Object> getDynamicPartitionSpec();

  /**
   * TableSink prints this name in its plan output when the static spec is non-empty.
   */
  String getQaulifiedName();

  String getQualifiedNameWithoutPred();

  RelCollation getCollation();

  RelDistribution getDistribution();

}

// End RelOptPartition.java

/*
 * Extends Calcite's parallelism metadata with phase boundaries and split counts. The reflective
 * provider registers both lookups, and each node is dispatched to its most specific overload,
 * falling back to the RelNode versions. Split counts are computed from the optimizer configuration
 * held in the cluster's context, and -1 marks an estimate that was not made.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableScan;
import com.aliyun.odps.optimizer.OptimizerConfig;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.calcite.linq4j.tree.Types;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.BuiltInMetadata;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMdParallelism;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;

public class OdpsRelMdParallelism extends RelMdParallelism {

  private static final Method METHOD_SPLITCOUNT =
      Types.lookupMethod(
          BuiltInMetadata.Parallelism.class,
          "splitCount");

  private static final Method METHOD_ISPHASETRANSITION =
      Types.lookupMethod(
          BuiltInMetadata.Parallelism.class,
          "isPhaseTransition");

  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(
          new OdpsRelMdParallelism(),
          METHOD_ISPHASETRANSITION,
          METHOD_SPLITCOUNT);


  public Boolean isPhaseTransition(OdpsPhysicalStreamlineRead rel, RelMetadataQuery mq) {
    return true;
  }

  /**
   * Nodes with no inputs start a phase, so leaves count as transitions; other nodes, apart from
   * streamline reads, continue their input's phase.
   */
  public Boolean isPhaseTransition(RelNode rel, RelMetadataQuery mq) {
    return rel.getInputs().isEmpty();
  }

  public Integer splitCount(OdpsPhysicalStreamlineWrite rel, RelMetadataQuery mq) {
    OdpsRelContext context = OdpsRelContext.getInstance(rel.getCluster());
    OptimizerConfig config = context.getConfig();
    double ratio = config.getParallelismRatio();
    if (ratio <= 0) {
      return -1;
    }

    // Estimation needs exactly one ancestor, and that ancestor must have no inputs; otherwise -1
    // is returned. The leaf's row count and row size then drive the count.
    List<RelNode> rels = OdpsRelMdUtils.transitiveAncestors(rel, mq);
    if (rels.size() != 1 || !(rels.get(0).getInputs().isEmpty())) {
      return -1;
    }
    RelNode s = rels.get(0);
    double rowCount = mq.getRowCount(s);
    double io = rowCount * mq.getAverageRowSize(s);

    double splitSizeMb = config.getSplitSizeMb();
    double splitRows = config.getSplitRows();
    // Takes the larger of bytes per split size and rows per split rows, rounds it up, scales it by
    // the ratio and truncates; for example, 300 MB with 256 MB splits and 1,000 rows with 10,000
    // split rows gives ceil(1.17) = 2, and a ratio of 1.5 yields 3.
    return (int) (Math.ceil(Math.max(io / (splitSizeMb * 1024 * 1024), rowCount / splitRows)) * ratio);
  }
  public Integer splitCount(OdpsPhysicalTableScan rel, RelMetadataQuery mq) {
    OdpsRelContext context = OdpsRelContext.getInstance(rel.getCluster());
    OptimizerConfig config = context.getConfig();
    double ratio = config.getParallelismRatio();
    if (ratio <= 0) {
      return -1;
    }
    double rowCount = mq.getRowCount(rel);
    double io = rowCount * mq.getAverageRowSize(rel);

    double splitSizeMb = config.getSplitSizeMb();
    double splitRows = config.getSplitRows();
    return (int) (Math.ceil(Math.max(io / splitSizeMb / 1024 / 1024, rowCount / splitRows)) * ratio);

  }

  public Integer splitCount(OdpsPhysicalStreamlineRead rel, RelMetadataQuery mq) {
    OdpsRelContext context = OdpsRelContext.getInstance(rel.getCluster());
    OptimizerConfig config = context.getConfig();
    if (!config.isEstimateParallelismEnabled()) {
      return -1;
    }

    double io = mq.getRowCount(rel) * mq.getAverageRowSize(rel);
    int idealSplitSize = config.getIdealSize();

    // The byte estimate divided by the ideal split size is rounded up, scaled and truncated, then
    // clamped between the configured minimum and maximum parallelism.
    int parallelism = (int) (Math.ceil(io / idealSplitSize) * config.
        getAdjustEstimatedParallelismRatio());
    return Math.min(Math.max(config.getMinEstimatedParallelism(), parallelism),
                    config.getMaxEstimatedParallelism());
  }

  public Integer splitCount(RelNode rel, RelMetadataQuery mq) {
    return -1;
  }

}

/*
 * Row-count handler that, for a streamline write node, prefers the output record count recorded in
 * the history-based task plan. It falls back to the inherited estimate otherwise. SOURCE registers
 * it for ROW_COUNT, and getDef ties it to RowCount metadata.
 */
package com.aliyun.odps.lot.cbo.rel.metadata.hbo;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.metadata.complete.OdpsCompleteRelMdRowCount;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;

import org.apache.calcite.rel.metadata.BuiltInMetadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.BuiltInMethod;

public class OdpsHBORelMdRowCount extends OdpsCompleteRelMdRowCount {

  public static final RelMetadataProvider SOURCE = ReflectiveRelMetadataProvider
      .reflectiveSource(BuiltInMethod.ROW_COUNT.method, new OdpsHBORelMdRowCount());

  public MetadataDef<BuiltInMetadata.RowCount> getDef() {
    return BuiltInMetadata.RowCount.DEF;
  }

  @Override
  public Double getRowCount(OdpsPhysicalStreamlineWrite rel, RelMetadataQuery mq) {
    OdpsRelContext ctx = OdpsRelContext.getInstance(rel.getCluster());
    String taskName = ctx.getRelnode2TaskId().get(rel);
    String jobId = ctx.getConfig().getJobId();

    // The recorded count is used only if a plan exists, it has an entry for this job and the task
    // mapped from this node, and that task has a single output. A negative recorded count also
    // falls back.
    if (ctx.getHboTaskPlan() != null && ctx.getHboTaskPlan().hasPlan(jobId, taskName) && !ctx
        .getHboTaskPlan().hasMultiOutput(jobId, taskName)) {
      double rowcount = ctx.getHboTaskPlan().getOutputRecords(ctx.getConfig().getJobId(), taskName);
      if (rowcount >= 0) {
        return rowcount;
      }
    }

    return super.getRowCount(rel, mq);
  }

}

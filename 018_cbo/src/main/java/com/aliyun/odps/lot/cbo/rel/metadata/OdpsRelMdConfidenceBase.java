/*
 * Defines default confidence rules for plan nodes, with values from 0 to 1, where isConfident
 * accepts only values of at least 1. Projects, exchanges, windows, streamline reads and writes,
 * and sinks pass on their input's confidence, and table scans score 1. Filters and node types
 * without an overload score 0 unless a subclass overrides them. Values are combined by taking the
 * minimum, so one low input lowers the whole result.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.rel.core.TableSink;
import com.aliyun.odps.lot.cbo.rel.odps.AbstractQueryableTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;

import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.SortExchange;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.Util;

public abstract class OdpsRelMdConfidenceBase implements MetadataHandler<OdpsMetadata.Confidence> {

  private static final Double MAX_CONFIDENCE = 1d;

  private static final Double MIN_CONFIDENCE = 0d;

  /**
   * True only at or above the maximum, so any partial confidence counts as not confident; a null
   * argument throws on unboxing.
   */
  public static boolean isConfident(Double confidence) {
    if (confidence < MAX_CONFIDENCE) {
      return false;
    }
    return true;
  }

  public MetadataDef<OdpsMetadata.Confidence> getDef() {
    return OdpsMetadata.Confidence.DEF;
  }

  /**
   * Default for node types without their own overload, such as joins and aggregates, is the
   * minimum.
   */
  public Double confidence(RelNode rel, RelMetadataQuery mq) {
    return MIN_CONFIDENCE;
  }

  public Double confidence(Project rel, RelMetadataQuery mq) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    return omq.getConfidence(rel.getInput());
  }

  public Double confidence(Filter rel, RelMetadataQuery mq) {
    return MIN_CONFIDENCE;
  }

  public Double confidence(Exchange rel, RelMetadataQuery mq) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    return omq.getConfidence(rel.getInput());
  }

  public Double confidence(SortExchange rel, RelMetadataQuery mq) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    return omq.getConfidence(rel.getInput());
  }

  public Double confidence(OdpsPhysicalStreamlineRead rel, RelMetadataQuery mq) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    return omq.getConfidence(rel.getInput());
  }

  public Double confidence(OdpsPhysicalStreamlineWrite rel, RelMetadataQuery mq) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    return omq.getConfidence(rel.getInput());
  }

  public Double confidence(TableSink rel, RelMetadataQuery mq) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    return omq.getConfidence(rel.getInput());
  }

  public Double confidence(Window rel, RelMetadataQuery mq) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    return omq.getConfidence(rel.getInput());
  }

  /**
   * Takes the confidence of the scan's root node, not of its inputs.
   */
  public Double confidence(AbstractQueryableTableScan rel, RelMetadataQuery mq) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    return omq.getConfidence(rel.getRoot());
  }

  /**
   * Only UNION ALL is scored, and a distinct union gets 0. Inputs are folded by minimum starting
   * from 1, so inputs of 1, 0.5 and 1 give 0.5, and no inputs give 1.
   */
  public Double confidence(Union rel, RelMetadataQuery mq) {
    if (!rel.all) {
      return MIN_CONFIDENCE;
    }

    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    Double c = MAX_CONFIDENCE;
    for (RelNode input : rel.getInputs()) {
      Double tmp = omq.getConfidence(input);
      c = mergeConfidence(c, tmp);
    }
    return c;
  }

  public Double confidence(TableScan rel, RelMetadataQuery mq) {
    return 1d;
  }

  /**
   * Uses the best member once one is chosen, otherwise the subset's original node.
   */
  public Double confidence(RelSubset rel, RelMetadataQuery mq) {
    assert (mq instanceof OdpsRelMetadataQuery);
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    return omq.getConfidence(Util.first(rel.getBest(), rel.getOriginal()));
  }

  /**
   * Minimum of the two; on a tie the second is returned, and a null argument throws on unboxing.
   */
  protected Double mergeConfidence(Double f1, Double f2) {
    return f1 < f2 ? f1 : f2;
  }
}

package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.rel.metadata.naive.OdpsNaiveRelMdCumulativeCost;
import com.google.common.collect.ImmutableList;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.ChainedRelMetadataProvider;
import org.apache.calcite.rel.metadata.BuiltInMetadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.BuiltInMethod;

/**
 * Fraction of the source rows a node still holds: leaves hold all of them; a single-input node
 * keeps its input's fraction times the share of the input's rows it passes on; a node of several
 * inputs multiplies its inputs' fractions.
 */
public class OdpsRelMdPercentageOriginalRows
    implements MetadataHandler<BuiltInMetadata.PercentageOriginalRows> {

  /**
   * Like the stock provider it stands for, it also brings the cumulative cost (own cost plus the
   * inputs'), which the simple and complete providers list no other source of.
   */
  public static final RelMetadataProvider SOURCE = ChainedRelMetadataProvider.of(ImmutableList.of(
      ReflectiveRelMetadataProvider.reflectiveSource(
          BuiltInMethod.PERCENTAGE_ORIGINAL_ROWS.method, new OdpsRelMdPercentageOriginalRows()),
      OdpsNaiveRelMdCumulativeCost.SOURCE));

  protected OdpsRelMdPercentageOriginalRows() {
  }

  public MetadataDef<BuiltInMetadata.PercentageOriginalRows> getDef() {
    return BuiltInMetadata.PercentageOriginalRows.DEF;
  }

  public Double getPercentageOriginalRows(RelNode rel, RelMetadataQuery mq) {
    // Leaves such as scans count as holding every source row.
    if (rel.getInputs().isEmpty()) {
      return 1.0;
    }
    double percentage = 1.0;
    for (RelNode input : rel.getInputs()) {
      Double p = mq.getPercentageOriginalRows(input);
      // One input with an unknown fraction makes the whole result unknown.
      if (p == null) {
        return null;
      }
      percentage *= p;
    }
    // Only a single-input node scales by its own row ratio; joins and unions just multiply their
    // inputs' fractions.
    if (rel.getInputs().size() == 1) {
      Double rows = mq.getRowCount(rel);
      Double inputRows = mq.getRowCount(rel.getInput(0));
      if (rows == null || inputRows == null) {
        return null;
      }
      // An input of zero rows skips the ratio and avoids dividing by zero. The cap at 1 keeps
      // row-multiplying nodes from exceeding the input's fraction. Example: input fraction 0.5,
      // 1000 input rows and 200 output rows give 0.5 * 0.2 = 0.1.
      if (inputRows > 0) {
        percentage *= Math.min(1.0, rows / inputRows);
      }
    }
    return percentage;
  }
}

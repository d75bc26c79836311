package com.aliyun.odps.lot.cbo.rel.metadata.naive;

import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMdSize;
import java.util.List;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.BuiltInMethod;

/**
 * Size naive implementation: the optimizer's own size handlers (planner subsets, aggregates, joins
 * of its nodes), with table columns sized from their types alone instead of column statistics.
 */
public class OdpsNaiveRelMdSize extends OdpsRelMdSize {

  /**
   * Only average column sizes and average row size are registered here; other size metadata comes
   * from other providers.
   */
  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(new OdpsNaiveRelMdSize(),
          BuiltInMethod.AVERAGE_COLUMN_SIZES.method, BuiltInMethod.AVERAGE_ROW_SIZE.method);

  protected OdpsNaiveRelMdSize() {
  }

  @Override
  public List<Double> averageColumnSizes(TableScan rel, RelMetadataQuery mq) {
    // Scan column sizes come from the column types alone, so results do not change with table
    // statistics.
    return defaultAverageRowSize(rel);
  }
}

/*
 * Overrides Calcite's maximum row count for sorts: a sort keeps Calcite's bound only when its
 * distribution trait is SINGLETON, and otherwise reports no bound (null).
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMdMaxRowCount;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.BuiltInMethod;

public class OdpsRelMdMaxRowCount extends RelMdMaxRowCount {

  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider
          .reflectiveSource(BuiltInMethod.MAX_ROW_COUNT.method,
                            new OdpsRelMdMaxRowCount());

  @Override
  public Double getMaxRowCount(Sort rel, RelMetadataQuery mq) {
    // SINGLETON means all rows sit in one place, so the sort is global; a hash-distributed sort,
    // for example, returns null.
    boolean global = rel.getTraitSet().getTrait(RelDistributionTraitDef.INSTANCE).getType() ==
                     RelDistribution.Type.SINGLETON;
    if (global) {
      return super.getMaxRowCount(rel, mq);
    } else {
      return null;
    }
  }
}

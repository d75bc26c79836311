/*
 * Supplies the most frequent values of one table-scan column, each mapped to a Double weight, for
 * cost estimation. Skew info is tried first, then column statistics. Other node types, keys with
 * more than one column, and cases where both sources come back empty all yield an empty map.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.calcite.linq4j.tree.Types;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.ImmutableBitSet;

public class OdpsRelMdTopKValues extends OdpsRelMdTopKValuesBase
                                 implements MetadataHandler<OdpsMetadata.TopKValues> {

  private static final Method METHOD_GETTOPKVALUES =
      Types.lookupMethod(OdpsMetadata.TopKValues.class,
                         "getTopKValues",
                         ImmutableBitSet.class);
  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(METHOD_GETTOPKVALUES, new OdpsRelMdTopKValues());

  /**
   * Fallback for every node type without its own overload: no top values are known.
   */
  @Override
  public Map<Object,Double> getTopKValues(RelNode rel, RelMetadataQuery mq, ImmutableBitSet groupKey) {
    return ImmutableMap.of();
  }

  public Map<Object,Double> getTopKValues(TableScan rel, RelMetadataQuery mq, ImmutableBitSet groupKey) {
    // Only single-column keys are looked up, and the first non-empty source wins.
    if (groupKey.cardinality() == 1) {
      Map<Object, Double> topKValues = fetchFromSkewInfo(rel, mq, groupKey);
      if (!topKValues.isEmpty()) {
        return topKValues;
      }

      topKValues = fetchFromColumnStats(rel, mq, groupKey);
      if (!topKValues.isEmpty()) {
        return topKValues;
      }
    }

    return ImmutableMap.of();
  }

  @Override
  public MetadataDef<OdpsMetadata.TopKValues> getDef() {
    return OdpsMetadata.TopKValues.DEF;
  }
}

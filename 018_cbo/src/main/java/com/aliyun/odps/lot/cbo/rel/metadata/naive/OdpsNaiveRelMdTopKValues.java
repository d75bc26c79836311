/*
 * Reports the most frequent values of a column, with their weights, as a TopKValues metadata
 * handler. Only table scans grouped on exactly one column get an answer, read through the base
 * class's fetchFromSkewInfo. All other cases, including a scan whose skew info yields nothing,
 * return an empty immutable map. SOURCE registers the handler so that calls to the interface
 * method reach these overloads by node class.
 */
package com.aliyun.odps.lot.cbo.rel.metadata.naive;

import com.aliyun.odps.lot.cbo.rel.metadata.OdpsMetadata;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMdTopKValuesBase;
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

public class OdpsNaiveRelMdTopKValues
    extends OdpsRelMdTopKValuesBase
    implements MetadataHandler<OdpsMetadata.TopKValues> {

  /**
   * Looks up the interface method by name and parameter type, so the reflective provider knows
   * which calls to route here.
   */
  private static final Method METHOD_GETTOPKVALUES =
      Types.lookupMethod(
          OdpsMetadata.TopKValues.class,
          "getTopKValues",
          ImmutableBitSet.class);

  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(
          METHOD_GETTOPKVALUES, new OdpsNaiveRelMdTopKValues());

  public Map<Object, Double> getTopKValues(TableScan rel, RelMetadataQuery mq, ImmutableBitSet groupKey) {
    // Keys with zero or several columns skip skew info entirely.
    if (groupKey.cardinality() == 1) {
      Map<Object, Double> topKValues = fetchFromSkewInfo(rel, mq, groupKey);
      // An empty skew result falls through to the shared empty map rather than being returned.
      if (!topKValues.isEmpty()) {
        return topKValues;
      }
    }

    return ImmutableMap.of();
  }

  @Override
  public Map<Object, Double> getTopKValues(RelNode rel, RelMetadataQuery mq, ImmutableBitSet groupKey) {
    return ImmutableMap.of();
  }

  public MetadataDef<OdpsMetadata.TopKValues> getDef() {
    return OdpsMetadata.TopKValues.DEF;
  }

}// End OdpsNaiveRelMdTopKValues.java

/*
 * Holds statistics about a relation's columns, addressed by position in fieldNames: densities per
 * column set and per-column lower and upper bounds. The fields are package-private so
 * LogicalStatisticsBuilder fills them directly, and the getters return the live collections.
 */
package com.aliyun.odps.lot.cbo.freeride;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.calcite.util.ImmutableBitSet;

public class LogicalStatistics {
  List<String> fieldNames;

  // column -> density
  Map<ImmutableBitSet, Double> density;
  // column -> lower
  Map<Integer, Object> lowerBound;
  // column -> upper
  Map<Integer, Object> upperBound;

  public LogicalStatistics() {
    fieldNames = Lists.newArrayList();
    density = Maps.newLinkedHashMap();
    lowerBound = Maps.newLinkedHashMap();
    upperBound = Maps.newLinkedHashMap();
  }

  public List<String> getFieldNames() {
    return fieldNames;
  }

  public Map<ImmutableBitSet, Double> getDensity() {
    return density;
  }

  public Map<Integer, Object> getLowerBound() {
    return lowerBound;
  }

  public Map<Integer, Object> getUpperBound() {
    return upperBound;
  }
}

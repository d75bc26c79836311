/*
 * Holds statistics for a list of fields: a density value for each set of field indexes, plus lower
 * and upper bound values keyed by single field index, filled either by the builder or by Gson.
 */
package com.aliyun.odps.optimizer;

import java.util.List;
import java.util.Map;

import org.apache.calcite.util.ImmutableBitSet;

public class LogicalStatistics {

  List<String> fieldNames;
  /**
   * Keyed by a set of field positions; stays null until setDensity runs, because the constructor
   * sets only the names.
   */
  Map<ImmutableBitSet, Double> density;
  Map<Integer, Object> lowerBound;
  Map<Integer, Object> upperBound;

  public LogicalStatistics(List<String> fieldNames) {
    this.fieldNames = fieldNames;
  }

  public List<String> getFieldNames() {
    return fieldNames;
  }

  public Map<ImmutableBitSet, Double> getDensity() {
    return density;
  }

  /**
   * Package-private, so code outside this package can only read the maps; the given map is stored
   * by reference.
   */
  void setDensity(Map<ImmutableBitSet, Double> density) {
    this.density = density;
  }

  public Map<Integer, Object> getLowerBound() {
    return lowerBound;
  }

  void setLowerBound(Map<Integer, Object> lowerBound) {
    this.lowerBound = lowerBound;
  }

  public Map<Integer, Object> getUpperBound() {
    return upperBound;
  }

  void setUpperBound(Map<Integer, Object> upperBound) {
    this.upperBound = upperBound;
  }
}

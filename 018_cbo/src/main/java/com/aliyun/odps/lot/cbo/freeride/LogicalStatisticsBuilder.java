package com.aliyun.odps.lot.cbo.freeride;

import alsario.odps.ExpressionProtos;
import alsario.odps.pot.ColumnStats;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.util.ImmutableBitSet;

/**
 * Writes straight into a single LogicalStatistics, so build returns that same object and later add
 * calls still change it.
 */
public class LogicalStatisticsBuilder {
  private LogicalStatistics ls;
  public LogicalStatisticsBuilder(List<String> fieldNames) {
    ls = new LogicalStatistics();
    ls.fieldNames.addAll(fieldNames);
  }

  public LogicalStatisticsBuilder addDensity(ImmutableBitSet bits, double density) {
    ls.density.put(bits, density);
    return this;
  }

  /**
   * The int is a column index. Bounds are stored as Object, but toPb casts them to
   * ExpressionProtos.Constant, so any other type makes serialization throw ClassCastException.
   */
  public LogicalStatisticsBuilder addLowerBound(int bits, Object lowerBound) {
    ls.lowerBound.put(bits, lowerBound);
    return this;
  }

  public LogicalStatisticsBuilder addUpperBound(int bits, Object upperBound) {
    ls.upperBound.put(bits, upperBound);
    return this;
  }

  public LogicalStatistics build() {
    return ls;
  }

  /**
   * Serializes every column set that has a density or a bound into ColumnStat bytes, keyed by the
   * comma-joined field names of its columns.
   */
  public static Map<String, byte[]> toPb(LogicalStatistics ls) {
    // The linked set removes duplicates, so a bound on column 0 and a density for {0} produce one
    // entry; with density on {0,1} and bounds on 0, the keys are {0,1} then {0}.
    Set<ImmutableBitSet> combinedColumns = new LinkedHashSet<>();
    combinedColumns.addAll(ls.density.keySet());
    for (Integer i : ls.lowerBound.keySet()) {
      combinedColumns.add(ImmutableBitSet.of(i));
    }
    for (Integer i : ls.upperBound.keySet()) {
      combinedColumns.add(ImmutableBitSet.of(i));
    }
    Map<String, byte[]> columnStatMap = new LinkedHashMap<>();
    for (ImmutableBitSet colBit : combinedColumns) {
      // asList yields indices in ascending order: with fields [a,b,c], the set {2,0} becomes the
      // key "a,c".
      String combinedCol = String.join(",",
          colBit.asList().stream().map(index -> ls.fieldNames.get(index)).collect(Collectors.toList()));
      ColumnStats.ColumnStat.Builder csBuilder = ColumnStats.ColumnStat.newBuilder();
      Double density = ls.getDensity().get(colBit);
      if (density != null) {
        csBuilder.setDensity(density);
      }
      List<Integer> indexes = colBit.asList();
      // Min and max are written only for single-column sets; multi-column sets carry density
      // alone.
      if (indexes.size() == 1) {
        Integer colIndex = indexes.get(0);
        if (ls.lowerBound.containsKey(colIndex)) {
          csBuilder.setMin(ColumnStats.ColumnStat.Value.newBuilder()
              .setConstant((ExpressionProtos.Constant) ls.lowerBound.get(colIndex))
              .build());
        }
        if (ls.upperBound.containsKey(colIndex)) {
          csBuilder.setMax(ColumnStats.ColumnStat.Value.newBuilder()
              .setConstant((ExpressionProtos.Constant) ls.upperBound.get(colIndex))
              .build());
        }
      }
      columnStatMap.put(combinedCol, csBuilder.build().toByteArray());
    }
    return columnStatMap;
  }
}

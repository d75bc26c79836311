/*
 * Records which column statistic items are referenced for each table and column, and defines fixed
 * lists of items grouped by column kind. addColumnStatRef builds a two-level map lazily, from full
 * table name to column name to a set of items, keeping insertion order at every level.
 */
package com.aliyun.odps.lot.cbo.freeride;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ColumnStatRef {

  /**
   * Numeric and time columns share the same five items; only these two kinds include MIN and MAX.
   */
  public static final List<ColumnStatItem> NumericColumnStats = Lists.newArrayList(
      ColumnStatItem.MIN,
      ColumnStatItem.MAX,
      ColumnStatItem.NULLS,
      ColumnStatItem.NDV,
      ColumnStatItem.TOPK);

  public static final List<ColumnStatItem> CharColumnStats = Lists.newArrayList(
      ColumnStatItem.NULLS,
      ColumnStatItem.AVG_COL_LEN,
      ColumnStatItem.MAX_COL_LEN,
      ColumnStatItem.NDV,
      ColumnStatItem.TOPK);

  public static final List<ColumnStatItem> BoolColumnStats = Lists.newArrayList(
      ColumnStatItem.NULLS,
      ColumnStatItem.NDV,
      ColumnStatItem.TOPK);

  public static final List<ColumnStatItem> BinaryColumnStats = Lists.newArrayList(
      ColumnStatItem.NULLS,
      ColumnStatItem.NDV,
      ColumnStatItem.TOPK);

  public static final List<ColumnStatItem> TimeColumnStats = Lists.newArrayList(
      ColumnStatItem.MIN,
      ColumnStatItem.MAX,
      ColumnStatItem.NULLS,
      ColumnStatItem.NDV,
      ColumnStatItem.TOPK);

  /**
   * Complex columns get length statistics and NDV but no TOPK.
   */
  public static final List<ColumnStatItem> ComplexColumnStats = Lists.newArrayList(
      ColumnStatItem.NULLS,
      ColumnStatItem.AVG_COL_LEN,
      ColumnStatItem.MAX_COL_LEN,
      ColumnStatItem.NDV);

  /**
   * HISTOGRAM is defined but is not part of any predefined list.
   */
  public enum ColumnStatItem {
    MIN, MAX, NULLS, MAX_COL_LEN, AVG_COL_LEN,
    NDV, TOPK, HISTOGRAM
  }

  /**
   * Stays null until the first addColumnStatRef call, so code reading it must handle null.
   */
  private Map<String/**full table name*/,
      Map<String/**column name*/,
          Set<ColumnStatItem/**column statistic item reference by FreeRide*/>>> tableColumnStatRefMap;

  /**
   * Creates the outer map, the table entry and the column entry on demand, so the first call for a
   * new table and column builds all three levels.
   */
  public void addColumnStatRef(String fullTableName, String columnName, ColumnStatItem cs) {
    if (tableColumnStatRefMap == null) {
      tableColumnStatRefMap = Maps.newLinkedHashMap();
    }
    Map<String, Set<ColumnStatItem>> csRefMap = tableColumnStatRefMap.get(fullTableName);
    if (csRefMap == null) {
      csRefMap = Maps.newLinkedHashMap();
      tableColumnStatRefMap.put(fullTableName, csRefMap);
    }
    Set<ColumnStatItem> csItems = csRefMap.get(columnName);
    if (csItems == null) {
      csItems = Sets.newLinkedHashSet();
      csRefMap.put(columnName, csItems);
    }

    // Adding an item twice has no effect; the set keeps the first insertion order.
    csItems.add(cs);
  }
}

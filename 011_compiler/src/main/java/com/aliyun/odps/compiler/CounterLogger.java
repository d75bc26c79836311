/*
 * Decorates another Logger so that each item is counted per LogLevel before being forwarded to the
 * target. Counts accumulate across every log call until resetCounts clears them, and getItemCount
 * reads them back.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.DecoratorLogger;
import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemGroup;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class CounterLogger extends DecoratorLogger {

  final Map<LogLevel, Integer> counts = new HashMap<>();

  public CounterLogger(Logger target) {
    super(target);
  }

  @Override
  public void log(LogItem item) {
    countItem(item);
    super.log(item);
  }

  @Override
  public void log(LogItemGroup e) {
    // A group is counted item by item, so a group holding three ERROR items adds 3 to ERROR.
    countItems(e.getItems());
    super.log(e);
  }

  void countItems(LogItem[] items) {
    for (int i = 0; i < items.length; i++) {
      countItem(items[i]);
    }
  }

  void countItem(LogItem item) {
    LogLevel level = item.getLevel();
    Integer count = counts.get(level);
    // A level seen for the first time starts at 1.
    count = count == null ? 1 : count + 1;
    counts.put(level, count);
  }

  public void resetCounts() {
    counts.clear();
  }

  /**
   * Levels never logged report 0 instead of failing on a missing entry.
   */
  public int getItemCount(LogLevel level) {
    Integer count = counts.get(level);
    if (count == null) {
      return 0;
    }
    return count;
  }
}

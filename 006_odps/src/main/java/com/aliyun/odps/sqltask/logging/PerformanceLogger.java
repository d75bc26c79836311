/*
 * Decorator that forwards each log item to the wrapped logger and then collects latency counters
 * from DIAG items with the PerformanceCounter.Latency key.
 */
package com.aliyun.odps.sqltask.logging;

import com.aliyun.odps.compiler.log.DecoratorLogger;
import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogLevel;

import java.util.HashMap;
import java.util.Map;

public class PerformanceLogger extends DecoratorLogger {
  private Map<String, Long> result = new HashMap<>();

  public PerformanceLogger(com.aliyun.odps.compiler.log.Logger logger) {
    super(logger);
  }

  public Map<String, Long> getResult() {
    return result;
  }

  @Override
  final public void log(LogItem item) {
    super.log(item);
    if (item.getLevel() != LogLevel.DIAG) {
      return;
    }
    if (!item.getMessageKey().equals("PerformanceCounter.Latency")) {
      return;
    }
    // The first param is the counter name and the second its Long value; a repeated name
    // overwrites the earlier value, and getResult exposes this same map.
    result.put((String) item.getParams()[0], (Long) item.getParams()[1]);
  }
}

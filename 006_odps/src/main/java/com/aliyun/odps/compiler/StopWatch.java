package com.aliyun.odps.compiler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named timers: each start/stop pair of a key adds the time between them to that key. Keys keep
 * the order they were first started in.
 */
public class StopWatch implements AutoCloseable {
  private final Map<String, Long> started = new LinkedHashMap<>();
  private final Map<String, Long> elapsed = new LinkedHashMap<>();

  /**
   * Starting a key that is already running drops the earlier start, and the time since then is not
   * counted.
   */
  public void start(String key) {
    started.put(key, System.nanoTime());
    // putIfAbsent keeps earlier totals, so repeated pairs add up. A key started but never stopped
    // shows 0.
    elapsed.putIfAbsent(key, 0L);
  }

  /**
   * A key that is not running is left as it is.
   */
  public void stop(String key) {
    Long begin = started.remove(key);
    if (begin != null) {
      elapsed.merge(key, System.nanoTime() - begin, Long::sum);
    }
  }

  public long getResultInNano(String key) {
    return elapsed.getOrDefault(key, 0L);
  }

  /**
   * Milliseconds of each key.
   */
  public Map<String, Long> getDetails() {
    Map<String, Long> details = new LinkedHashMap<>();
    // Integer division truncates, so 1,999,999 ns shows as 1 ms.
    elapsed.forEach((key, nano) -> details.put(key, nano / 1000000L));
    return details;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    getDetails().forEach((key, ms) -> sb.append(sb.length() == 0 ? "" : ", ").append(key)
        .append('=').append(ms).append("ms"));
    return sb.toString();
  }

  /**
   * Forgets every key, so the watch of a thread starts empty for its next task.
   */
  @Override
  public void close() {
    // Running keys are dropped too, so a later stop of them adds nothing.
    started.clear();
    elapsed.clear();
  }
}

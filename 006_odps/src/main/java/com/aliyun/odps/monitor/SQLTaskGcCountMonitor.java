package com.aliyun.odps.monitor;

import com.aliyun.odps.JvmMonitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * a JVM monitor to gather JVM gc count
 */
public class SQLTaskGcCountMonitor extends SQLTaskHealthMonitor {

  private Map<Long, Long> records;
  private long lookBackWindowSec;

  public SQLTaskGcCountMonitor(long waringThreashold, long criticalThreashold, long lookBackWindowSec) {
    super("SQLTaskGcCountMonitor");
    this.block_val = waringThreashold;
    this.max_val = criticalThreashold;
    this.lookBackWindowSec = lookBackWindowSec;
    this.records = new HashMap<>();
  }

  /**
   * Keeps one gc count per sample time and reports the growth since the oldest sample still inside
   * the window.
   */
  public void addEvent(JvmMonitor.MonitorResult monitor) {
    Iterator<Long> it = records.keySet().iterator();
    long now = System.currentTimeMillis();
    // The first sample only seeds the history, so cur_val stays unchanged until a second one
    // arrives.
    if (!records.isEmpty()) {
      long min = now;
      while (it.hasNext()) {
        long timestamp  = it.next();
        // Window is in seconds, timestamps in milliseconds: a 60 s window drops samples older than
        // 60000 ms.
        if (now - timestamp > lookBackWindowSec * 1000) {
          it.remove();
          continue;
        }
        if (timestamp < min) {
          min = timestamp;
        }
      }
      // If every sample was pruned, min stays at now, which has no entry yet, so this sample only
      // seeds the history again.
      Long lastCount = records.get(min);
      long currentCount = monitor.gcCount;
      // Example: 40 gcs in the oldest kept sample and 55 now gives cur_val 15.
      if (lastCount != null) {
        cur_val = currentCount - lastCount;
      }
    }
    records.put(now, monitor.gcCount);
  }
}

/*
 * Reports used heap against warning and critical limits taken as fractions of the maximum heap,
 * refreshed on every sample.
 */
package com.aliyun.odps.monitor;

import com.aliyun.odps.JvmMonitor;

/**
 * a JVM monitor to gather JVM heap size
 */

public class SQLTaskJvmHeapMonitor extends SQLTaskHealthMonitor {
  private double waringPercentage;
  private double criticalPercentage;

  public SQLTaskJvmHeapMonitor(double waringPercentage, double criticalPercentage) {
    super("SQLTaskJvmHeapMonitor");
    this.waringPercentage = waringPercentage;
    this.criticalPercentage = criticalPercentage;
  }

  public void addEvent(JvmMonitor.MonitorResult monitor) {
    JvmMonitor.MemoryUsage heap = monitor.heap;
    // Without heap data, current becomes Integer.MAX_VALUE and both limits become zero.
    if (heap == null) {
      cur_val = Integer.MAX_VALUE;
      max_val = 0.0;
      block_val = 0.0;

    } else {
      cur_val = heap.used;
      // Example: a max of 1000 with fractions 0.8 and 0.95 gives limits of 800 and 950.
      block_val = heap.max * waringPercentage;
      max_val = heap.max * criticalPercentage;
    }
  }
}

/*
 * Copies the blocked-thread count from each JVM sample into cur_val and restates the fixed warning
 * and critical counts given at construction as block_val and max_val.
 */
package com.aliyun.odps.monitor;

import com.aliyun.odps.JvmMonitor;

/**
 * a JVM monitor to gather JVM blocked threads
 */

public class ThreadBlockedMonitor extends SQLTaskHealthMonitor {

  private int waringNumber;
  private int criticalNumber;
  public ThreadBlockedMonitor(int waringNumber, int criticalNumber) {
    super("ThreadBlockedMonitor");
    this.waringNumber = waringNumber;
    this.criticalNumber = criticalNumber;
  }

  public void addEvent(JvmMonitor.MonitorResult monitor) {
    cur_val = monitor.threadsBlocked;
    block_val = waringNumber;
    max_val = criticalNumber;
  }
}

/*
 * Base for named health metrics; subclasses refresh cur_val, block_val and max_val from each JVM
 * sample in addEvent.
 */
package com.aliyun.odps.monitor;

import com.aliyun.odps.JvmMonitor;

/**
* interface of health monitor items.
 */

public abstract class SQLTaskHealthMonitor {
  public SQLTaskHealthMonitor(String name) {
    this.name = name;
  }
  String name;
  double cur_val;
  double block_val;
  double max_val;
  public abstract void addEvent(JvmMonitor.MonitorResult monitor);
}

/*
 * Holds health monitors keyed by name. Each JVM sample given to addEvent reaches every registered
 * monitor, and the map itself is what HealthMonitor receives and what getJsonString serializes.
 */
package com.aliyun.odps.monitor;

import com.aliyun.odps.JvmMonitor;
import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.dependency.HealthMonitor;

import java.util.HashMap;

/**
 * Monitor event holder
 */

public class MetricsMap extends HashMap<String, SQLTaskHealthMonitor> {
  public void registor(SQLTaskHealthMonitor metirc) {
    String name = metirc.name;
    // A duplicate name throws instead of silently replacing the earlier monitor.
    if (containsKey(name)) {
      throw new RuntimeException("Metric " + name + "Already exists.");
    }
    put(name, metirc);
  }

  public void addEvent(JvmMonitor.MonitorResult monitorEvent) {
    for (SQLTaskHealthMonitor monitor : values()) {
      monitor.addEvent(monitorEvent);
    }
  }

  public void sendMetrics(HealthMonitor monitor) {
    monitor.sendMetrics(this);
  }

  public String getJsonString() {
    return JsonHelper.create().toJson(this);
  }
}

/*
 * Single-method sink that accepts a metrics map for reporting.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.monitor.MetricsMap;

public interface HealthMonitor {
  public void sendMetrics(MetricsMap metricsMap);
}

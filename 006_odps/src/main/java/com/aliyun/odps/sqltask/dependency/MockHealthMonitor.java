/*
 * Test HealthMonitor that writes each metrics map's JSON string to a new console logger instead of
 * sending it.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.monitor.MetricsMap;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;

public class MockHealthMonitor implements HealthMonitor {
  @Override
  public void sendMetrics(MetricsMap metircsMap) {
    ConsoleLogger.createLogger().info("MetricsMap", metircsMap.getJsonString());
  }
}

/*
 * Sends a metrics map by converting it to its JSON string and passing that to a static native
 * call. The returned string is ignored.
 */
package com.aliyun.odps.sqltasknative;

import com.aliyun.odps.monitor.MetricsMap;
import com.aliyun.odps.sqltask.dependency.HealthMonitor;

public class JniHealthMonitor implements HealthMonitor {

  @Override
  public void sendMetrics(MetricsMap metircsMap) {
    sendMetrics(metircsMap.getJsonString());
  }

  public static native String sendMetrics(String metricsJsonString);

}

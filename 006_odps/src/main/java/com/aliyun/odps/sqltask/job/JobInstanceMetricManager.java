/*
 * Lets callers register named collectors per data class. Each data object is fed to the collectors
 * of its exact class, and done turns the gathered statistics into ItemStats per name.
 */
package com.aliyun.odps.sqltask.job;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects instance-level values through registered collectors and aggregates them into metrics per name.
 */
public class JobInstanceMetricManager {

  private Map<Type, Map<String, MetricsCollector>> dataCollectors;

  private Map<String, ValueStatisticMap> dataMap;

  private Map<String, List< ValueStatisticMap.Metrics>> dataMetrics;

  public JobInstanceMetricManager() {
    this.dataCollectors = new LinkedHashMap<>();
    this.dataMap = new LinkedHashMap<>();
    this.dataMetrics = new LinkedHashMap<>();
  }

  /**
   * Registering a name again under the same type replaces its collector and its metrics list.
   */
  public <T> void register(String name, List<ValueStatisticMap.Metrics> metrics, MetricsCollector<T> collector, Type t) {
    this.dataCollectors.putIfAbsent(t, new LinkedHashMap<>());
    this.dataCollectors.get(t).put(name, collector);
    this.dataMetrics.put(name, metrics);
  }

  public void process(Object data) {
    if (data == null) {
      return;
    }

    // The lookup uses the exact runtime class, so data of an unregistered class, or of a subclass,
    // makes get return null and the loop throw.
    for (Map.Entry<String, MetricsCollector> entry : this.dataCollectors.get(data.getClass()).entrySet()) {
      this.dataMap.putIfAbsent(entry.getKey(), new ValueStatisticMap());
      entry.getValue().collect(data, this.dataMap.get(entry.getKey()));
    }

  }

  public Map<String, OdpsJobSummary.ItemStats> done() {
    Map<String, OdpsJobSummary.ItemStats> ret = new LinkedHashMap<>();
    for(Map.Entry<String, ValueStatisticMap> entry : this.dataMap.entrySet()) {
      int size = entry.getValue().size();
      List<ValueStatisticMap.Metrics> metricsList = this.dataMetrics.get(entry.getKey());
      OdpsJobSummary.ItemStats metrics = entry.getValue().getMetrics(size, metricsList);
      ret.put(entry.getKey(), metrics);
    }
    return ret;
  }

  /**
   * Only the collected values are dropped; registrations stay for the next round.
   */
  public void clear() {
    this.dataMap.clear();
  }


  public interface MetricsCollector<T> {
    void collect(T data, ValueStatisticMap statistics);
  }

}

/* Stand-in for the service SDK's CounterGroup: the counters of one group, by name. */
package com.aliyun.odps.counter;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CounterGroup implements Iterable<Counter> {

  private final String name;
  private final Map<String, Counter> counters = new TreeMap<>();

  public CounterGroup(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return name;
  }

  public synchronized Counter findCounter(String counterName) {
    return counters.computeIfAbsent(counterName, Counter::new);
  }

  public synchronized int size() {
    return counters.size();
  }

  public synchronized Iterator<Counter> iterator() {
    return counters.values().iterator();
  }

  @Override
  public String toString() {
    return name + counters.values();
  }
}

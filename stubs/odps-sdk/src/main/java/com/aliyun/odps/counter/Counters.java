/* Stand-in for the service SDK's Counters: a job's counter groups; an enum counter's group is its enum class name. */
package com.aliyun.odps.counter;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class Counters implements Iterable<CounterGroup> {

  private final Map<String, CounterGroup> groups = new TreeMap<>();

  public synchronized CounterGroup getGroup(String groupName) {
    return groups.computeIfAbsent(groupName, CounterGroup::new);
  }

  public synchronized Collection<String> getGroupNames() {
    return groups.keySet();
  }

  public Counter findCounter(String groupName, String counterName) {
    return getGroup(groupName).findCounter(counterName);
  }

  public Counter findCounter(Enum<?> key) {
    return findCounter(key.getDeclaringClass().getName(), key.name());
  }

  public synchronized int size() {
    int n = 0;
    for (CounterGroup g : groups.values()) {
      n += g.size();
    }
    return n;
  }

  public synchronized Iterator<CounterGroup> iterator() {
    return groups.values().iterator();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("Counters: " + size());
    for (CounterGroup g : this) {
      sb.append("\n\t").append(g.getName());
      for (Counter c : g) {
        sb.append("\n\t\t").append(c);
      }
    }
    return sb.toString();
  }
}

/* Stand-in for the service SDK's Counter: a named long value that tasks increment. */
package com.aliyun.odps.counter;

public class Counter {

  private final String name;
  private long value;

  public Counter(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return name;
  }

  public synchronized long getValue() {
    return value;
  }

  public synchronized void setValue(long value) {
    this.value = value;
  }

  public synchronized void increment(long incr) {
    value += incr;
  }

  @Override
  public String toString() {
    return name + "=" + getValue();
  }
}

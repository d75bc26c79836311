/* Stand-in for the service SDK's INTERVAL_DAY_TIME value: seconds and nanoseconds (0..999999999). */
package com.aliyun.odps.data;

import java.io.Serializable;

public class IntervalDayTime implements Serializable, Comparable<IntervalDayTime> {
  private final long totalSeconds;
  private final int nanos;

  /** Nanoseconds beyond a second (or below zero) are carried into the seconds. */
  public IntervalDayTime(long totalSeconds, int nanos) {
    this.totalSeconds = totalSeconds + Math.floorDiv(nanos, 1_000_000_000);
    this.nanos = Math.floorMod(nanos, 1_000_000_000);
  }

  public long getTotalSeconds() {
    return totalSeconds;
  }

  public int getNanos() {
    return nanos;
  }

  public int compareTo(IntervalDayTime o) {
    int c = Long.compare(totalSeconds, o.totalSeconds);
    return c != 0 ? c : Integer.compare(nanos, o.nanos);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof IntervalDayTime && compareTo((IntervalDayTime) o) == 0;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(totalSeconds) * 31 + nanos;
  }

  @Override
  public String toString() {
    java.time.Duration d = java.time.Duration.ofSeconds(totalSeconds, nanos);
    return d.toString();
  }
}

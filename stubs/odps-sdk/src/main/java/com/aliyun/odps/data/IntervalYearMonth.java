/* Stand-in for the service SDK's INTERVAL_YEAR_MONTH value: a count of months. */
package com.aliyun.odps.data;

import java.io.Serializable;

public class IntervalYearMonth implements Serializable, Comparable<IntervalYearMonth> {
  private final int totalMonths;

  public IntervalYearMonth(int totalMonths) {
    this.totalMonths = totalMonths;
  }

  public int getTotalMonths() {
    return totalMonths;
  }

  public int compareTo(IntervalYearMonth o) {
    return Integer.compare(totalMonths, o.totalMonths);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof IntervalYearMonth && totalMonths == ((IntervalYearMonth) o).totalMonths;
  }

  @Override
  public int hashCode() {
    return totalMonths;
  }

  @Override
  public String toString() {
    int m = Math.abs(totalMonths);
    return (totalMonths < 0 ? "-" : "") + (m / 12) + "-" + (m % 12);
  }
}

package com.aliyun.odps.compiler.util;

import com.aliyun.odps.data.IntervalDayTime;
import com.aliyun.odps.data.IntervalYearMonth;

/**
 * Builds interval values from their totals.
 */
public class IntervalFactory {

  private static final long NANOS_PER_SECOND = 1_000_000_000L;

  public static IntervalYearMonth ofTotalMonths(int totalMonths) {
    return new IntervalYearMonth(totalMonths);
  }

  public static IntervalDayTime ofTotalNanos(long totalNanos) {
    return new IntervalDayTime(Math.floorDiv(totalNanos, NANOS_PER_SECOND),
                               (int) Math.floorMod(totalNanos, NANOS_PER_SECOND));
  }
}

/*
 * Checks IntervalFactory's text parsers: year-month text to total months, day-time and
 * minute-second text to seconds plus nanos, and rejection of a bare number.
 */
package com.aliyun.odps.compiler.util;

import static org.junit.Assert.assertEquals;

import com.aliyun.odps.data.IntervalDayTime;

import org.junit.Test;

public class IntervalFactoryTest {

  @Test
  public void intervalTextGivesMonthsOrSecondsAndNanos() {
    // The sign covers both parts of -1-6: -(12 + 6) = -18 months.
    assertEquals(-18, IntervalFactory.parseIntervalIntervalYearMonth("-1-6").getTotalMonths());
    IntervalDayTime dt = IntervalFactory.parseIntervalDayTime("-1 2:03:04.5");
    // -(1 day 2:03:04.5) is -93784.5 seconds, held as -93785 seconds plus 500000000 positive
    // nanos.
    assertEquals(-93785, dt.getTotalSeconds());
    assertEquals(500000000, dt.getNanos());
    assertEquals(90, IntervalFactory.parseIntervalMinuteSeconds("1:30").getTotalSeconds());
    // Two fields read as hours and minutes: 2 hours = 7200 seconds.
    assertEquals(7200, IntervalFactory.parseIntervalDayTime("2:00").getTotalSeconds());
  }

  @Test(expected = IllegalArgumentException.class)
  public void aLoneNumberIsNoDayTimeText() {
    IntervalFactory.parseIntervalDayTime("10");
  }
}

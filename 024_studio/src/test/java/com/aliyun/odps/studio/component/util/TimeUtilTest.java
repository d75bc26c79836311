/*
 * Checks that zoneTimeToSecond takes the offset written in the text, with and without
 * milliseconds, while the default zone is UTC.
 */
package com.aliyun.odps.studio.component.util;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

/**
 * Times of a job's sub-status history, written with their zone offset.
 */
public class TimeUtilTest {

    @Test
    public void zoneTimeKeepsItsWrittenOffset() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // Ten o'clock at +0800 is two o'clock UTC, so both forms give the same second; the
            // milliseconds are dropped.
            assertEquals(1704074400L, TimeUtil.zoneTimeToSecond("2024-01-01 10:00:00.123 +0800"));
            assertEquals(1704074400L, TimeUtil.zoneTimeToSecond("2024-01-01 10:00:00 +0800"));
        } finally {
            // Restores the default zone so later tests in the same JVM run in their usual zone.
            TimeZone.setDefault(zone);
        }
    }
}

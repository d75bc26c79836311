/*
 * Wall-clock timeout tracker that starts at construction and leaves out any time the caller
 * reports as excluded.
 */
package com.aliyun.odps.lot.cbo.utils;

import com.aliyun.odps.lot.cbo.MetaManagerWrapper;

public class OdpsTimer {
    private long startTimeMillis;
    private long excludedMillis;
    private long timeoutMillis;
    public OdpsTimer(long timeout) {
        startTimeMillis = System.currentTimeMillis();
        timeoutMillis = timeout;
    }
    public void incrementExcludedMillis(long millis) {
        excludedMillis += millis;
    }
    /**
     * Writes the current time into now[0] for the caller. Elapsed time is now minus start, minus
     * excluded time, minus getLatency(): 6000 − 1000 − 500 − 200 = 4300, which times out only if
     * it is above timeoutMillis.
     */
    public boolean timedout(Long[] now) {
        now[0] = System.currentTimeMillis();
        long elapsed = now[0] - startTimeMillis - excludedMillis - MetaManagerWrapper.getInstance().getLatency();
        return elapsed > timeoutMillis;
    }

    public long getTimeoutMillis() {
      return timeoutMillis;
    }
}

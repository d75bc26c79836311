/*
 * Tracks one data group: a count of its paths still being explored, plus a latch. The count is
 * atomic because several explorer threads change it. The latch starts at 1, so a single countDown
 * releases every thread waiting on it.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class DataGroup {

    private final String group;

    private final AtomicInteger nPath = new AtomicInteger(0);
    private final CountDownLatch finishedLatch = new CountDownLatch(1);

    public DataGroup(String group) {
        this.group = group;
    }

    public int increasenPath() {
        return nPath.incrementAndGet();
    }

    public int decreasenPath() {
        return nPath.decrementAndGet();
    }

    public CountDownLatch getFinishedLatch() {
        return finishedLatch;
    }

    public String getGroup() {
        return group;
    }
}

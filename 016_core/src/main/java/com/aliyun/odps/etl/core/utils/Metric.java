package com.aliyun.odps.etl.core.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A counter that one thread increments while another reads it.
 */
public class Metric {

    /**
     * Atomic, so increments and reads from different threads need no lock.
     */
    private final AtomicLong value;

    public Metric(long initial) {
        value = new AtomicLong(initial);
    }

    public void increment() {
        value.incrementAndGet();
    }

    public long getCurrent() {
        return value.get();
    }
}

package com.aliyun.odps.xlib.util;

/** Measures the wall time between start() and stop(); toString gives it as h:mm:ss.SSS. */
public class Stopwatch {

    private long startTime;
    private long stopTime;
    private boolean running;

    public void start() {
        startTime = System.currentTimeMillis();
        running = true;
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
        running = false;
    }

    /** Elapsed milliseconds, up to now while still running. */
    public long getElapsedTime() {
        // Before any start() this is 0, since both times are still 0.
        return (running ? System.currentTimeMillis() : stopTime) - startTime;
    }

    @Override
    public String toString() {
        long ms = getElapsedTime();
        // Hours are not wrapped: 3723004 ms gives "1:02:03.004".
        return String.format("%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }
}

package com.aliyun.odps.etl.core.utils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the named counters of the running pipeline threads and logs them at a fixed interval from
 * a daemon timer started by the first registration. A name registered again replaces its counter.
 */
public class MetricsPrinter {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetricsPrinter.class);
    private static final long INTERVAL_MILLIS = 10000;
    /**
     * A concurrent map lets the timer iterate while registrations continue. Being sorted, names
     * are logged alphabetically.
     */
    private static final Map<String, Metric> METRICS = new ConcurrentSkipListMap<String, Metric>();
    /**
     * Guarded by the class lock of addMetric. It is created once and never cancelled.
     */
    private static Timer timer;

    public static synchronized void addMetric(String name, Metric metric) {
        METRICS.put(name, metric);
        if (timer == null) {
            // A daemon thread does not keep the JVM alive. The first log comes after 10 s, then
            // every 10 s.
            timer = new Timer("MetricsPrinter", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    for (Map.Entry<String, Metric> e : METRICS.entrySet()) {
                        LOGGER.info(e.getKey() + ": " + HumanRead.number(e.getValue().getCurrent()) + " records");
                    }
                }
            }, INTERVAL_MILLIS, INTERVAL_MILLIS);
        }
    }
}

/*
 * Samples JVM heap, memory pool, garbage collector and thread state through the
 * java.lang.management beans on a daemon timer. Sampling starts one second after creation and then
 * repeats every ten seconds. Each sample becomes a MonitorResult that is kept for
 * getJvmMonitorResult, fed to the health metrics and sent to the health monitor. It is then
 * written to the counter as named gauges and logged as JSON. One shared instance is created
 * through init.
 */
package com.aliyun.odps;

import com.aliyun.odps.monitor.MetricsMap;
import com.aliyun.odps.monitor.SQLTaskGcCountMonitor;
import com.aliyun.odps.monitor.SQLTaskJvmHeapMonitor;
import com.aliyun.odps.monitor.ThreadBlockedMonitor;
import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.dependency.HealthMonitor;
import com.aliyun.odps.sqltask.dependency.ShennongCounter;
import com.aliyun.odps.sqltask.logging.Logger;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class JvmMonitor extends TimerTask {
    private static final int PERIOD = 10000;
    private Logger logger;
    private static JvmMonitor instance = null;
    private final ShennongCounter shenongCounter;
    /**
     * Latest finished sample. It is replaced whole and never changed in place, so a reader sees
     * values from a single scan. Until the first scan it is an empty result whose memory fields
     * are null.
     */
    private MonitorResult monitorResult = new MonitorResult();
    private MetricsMap healthMetrics;
    private HealthMonitor healthMonitor;

    private JvmMonitor(Logger logger, ShennongCounter shenongCounter, HealthMonitor healthMonitor) {
        this.logger = logger;
        this.shenongCounter = shenongCounter;
        this.healthMonitor = healthMonitor;
        // The timer thread is a daemon, so it does not keep the JVM alive. Scheduling here means
        // that creating the instance starts sampling: the first run comes after 1000 ms, then
        // every PERIOD ms.
        Timer timer = new Timer("JvmMonitor", true);
        timer.schedule(this, 1000L, PERIOD);
        healthMetrics = new MetricsMap();
        healthMetrics.registor(new SQLTaskGcCountMonitor(30L, 60L, 30L));
        healthMetrics.registor(new SQLTaskJvmHeapMonitor(0.95, 0.98));
        healthMetrics.registor(new ThreadBlockedMonitor(75, 100));
    }

    @Override
    public void run() {
        logger.logInfo("JvmStatusMonitorTriggered");
        // Catching Throwable keeps the Timer alive, because an exception escaping a TimerTask ends
        // the Timer thread and cancels all later scans.
        try {
            scanJvmStatus();
        } catch (Throwable t) {
            logger.warning("JvmStatusMonitorException", OdpsSqlTaskException.debugString(t));
        }
    }

    public static JvmMonitor init(Logger logger, ShennongCounter shennongCounter,
                                  HealthMonitor healthMonitor) {
        // Double-checked locking: only the first call builds the monitor, and later calls ignore
        // their arguments and return the existing instance.
        if (instance == null) {
            synchronized (JvmMonitor.class) {
                if (instance == null) {
                    instance = new JvmMonitor(logger, shennongCounter, healthMonitor);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null until init has been called.
     */
    public static JvmMonitor getInstance() {
        return instance;
    }

    public void scanJvmStatus() {
        // A fresh result is filled and only published at the end, so monitorResult never holds a
        // half-filled scan.
        MonitorResult result = new MonitorResult();
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        java.lang.management.MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
        result.heap = new MemoryUsage(heapMemoryUsage.getUsed(),
                heapMemoryUsage.getCommitted(), heapMemoryUsage.getMax());

        List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
        for (MemoryPoolMXBean mp : memoryPoolMXBeans) {
            java.lang.management.MemoryUsage usage = mp.getUsage();
            // Pools are picked by name. A pool whose name ends in Old Gen fills oldGen, and one
            // named exactly Metaspace fills metaSpace. If no pool matches, the field stays null;
            // if several match, the last one in the list wins.
            if (mp.getName().endsWith("Old Gen")) {
                result.oldGen =
                        new MemoryUsage(usage.getUsed(), usage.getCommitted(), usage.getMax());
            } else if (mp.getName().equals("Metaspace")) {
                result.metaSpace =
                        new MemoryUsage(usage.getUsed(), usage.getCommitted(), usage.getMax());
            }
        }

        // Only a collector named ConcurrentMarkSweep is read, so with any other collector gcCount
        // and gcTotalTime stay 0. Its count is stored doubled, e.g. 5 collections give gcCount 10,
        // and the time is the bean's milliseconds.
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (gc.getName().equals("ConcurrentMarkSweep")) {
                result.gcCount = gc.getCollectionCount() * 2;
                result.gcTotalTime = gc.getCollectionTime();
            }
        }

        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        long[] threadIds = threadMXBean.getAllThreadIds();
        // Depth 0 requests no stack traces. Entries come back null for threads that ended after
        // the id list was taken, which is why each one is checked.
        ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadIds, 0);
        for (ThreadInfo threadInfo : threadInfos) {
            if (threadInfo != null) {
                Thread.State state = threadInfo.getThreadState();
                if (state == Thread.State.BLOCKED) {
                    result.threadsBlocked += 1;
                }
            }
        }

        // Because the snapshot is published first, getJvmMonitorResult already returns this scan
        // even if a later reporting step throws and run logs the failure.
        this.monitorResult = result;
        healthMetrics.addEvent(result);
        healthMetrics.sendMetrics(healthMonitor);
        sendToShennong(result);

        logger.logInfo(JsonHelper.create().toJson(result));
    }

    public MonitorResult getJvmMonitorResult() {
        return monitorResult;
    }

    /**
     * Writes each value under its MonitroMetric constant's name. The old-generation values are not
     * written when no matching pool was found.
     */
    private void sendToShennong(MonitorResult result) {
        shenongCounter.constSetCounter(MonitroMetric.SQLTASK_JVM_HEAP_USED.name(), result.heap.used);
        shenongCounter.constSetCounter(MonitroMetric.SQLTASK_JVM_HEAP_COMMITTED.name(),
                result.heap.committed);
        shenongCounter.constSetCounter(MonitroMetric.SQLTASK_JVM_HEAP_MAX.name(), result.heap.max);
        if (result.oldGen != null) {
            shenongCounter.constSetCounter(MonitroMetric.SQLTASK_JVM_OLDGEN_USED.name(),
                    result.oldGen.used);
            shenongCounter.constSetCounter(MonitroMetric.SQLTASK_JVM_OLDGEN_COMMITTED.name(),
                    result.oldGen.committed);
            shenongCounter.constSetCounter(MonitroMetric.SQLTASK_JVM_OLDGEN_MAX.name(), result.oldGen.max);
        }
        shenongCounter.constSetCounter(MonitroMetric.SQLTASK_JVM_METASPACE_USED.name(),
                result.metaSpace.used);
        shenongCounter.constSetCounter(MonitroMetric.SQLTASK_JVM_METASPACE_COMMITTED.name(),
                result.metaSpace.committed);
        shenongCounter
                .constSetCounter(MonitroMetric.SQLTASK_JVM_METASPACE_MAX.name(), result.metaSpace.max);
        shenongCounter.constSetCounter(MonitroMetric.SQLTASK_JVM_GC_TOTALTIME.name(),
                result.gcTotalTime);
        shenongCounter.constSetCounter(MonitroMetric.SQLTASK_JVM_GC_COUNT.name(), result.gcCount);
    }


    /**
     * Mutable holder for one scan. heap, the counts and the time are public, while metaSpace and
     * oldGen are package-private.
     */
    public static class MonitorResult {
        public MemoryUsage heap;
        MemoryUsage metaSpace;
        MemoryUsage oldGen;
        public long gcCount;
        public long gcTotalTime;
        public int threadsBlocked;
    }

    /**
     * Immutable byte counts copied from a MXBean MemoryUsage; max is -1 when the pool defines no
     * maximum.
     */
    public static class MemoryUsage {
        public final long used;
        public final long committed;
        public final long max;

        public MemoryUsage(long used, long committed, long max) {
            this.used = used;
            this.committed = committed;
            this.max = max;
        }
    }

    /**
     * Constant names are used as counter keys, so renaming a constant renames the published
     * counter.
     */
    private enum MonitroMetric {
        SQLTASK_JVM_HEAP_USED, SQLTASK_JVM_HEAP_COMMITTED, SQLTASK_JVM_HEAP_MAX,

        SQLTASK_JVM_METASPACE_USED, SQLTASK_JVM_METASPACE_COMMITTED, SQLTASK_JVM_METASPACE_MAX,

        SQLTASK_JVM_OLDGEN_USED, SQLTASK_JVM_OLDGEN_COMMITTED, SQLTASK_JVM_OLDGEN_MAX,

        SQLTASK_JVM_GC_COUNT, SQLTASK_JVM_GC_TOTALTIME,
    }
}

package com.aliyun.odps.lot.cbo.profiling;

import com.aliyun.odps.PerformanceDuration;
import com.aliyun.odps.lot.cbo.monitor.MetricsMonitor;

import java.util.function.BiConsumer;

import org.apache.commons.logging.Log;

/**
 * Times a block of the optimizer: when closed it adds the latency under one key and 1 under
 * another of the given monitor.
 */
public class PlanProfiling extends PerformanceDuration {

  private PlanProfiling(String name, Log log, BiConsumer<Long, Long> action) {
    super(name, log, action);
  }

  public static PlanProfiling latencyAndCount(PlanMetrics latency, PlanMetrics count, Log log,
                                              MetricsMonitor monitor) {
    // The latency key also names the timed block. With a null monitor nothing is recorded. Each
    // closed block adds end minus start and a count of 1, so latency divided by count gives the
    // mean.
    return new PlanProfiling(latency.name(), log, (startTime, endTime) -> {
      if (monitor != null) {
        monitor.increment(latency.name(), endTime - startTime);
        monitor.increment(count.name(), 1L);
      }
    });
  }
}

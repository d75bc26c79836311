package com.aliyun.odps.lot.cbo.profiling;

/**
 * Metric keys of the optimizer; name() is the key given to the metrics monitor.
 */
public enum PlanMetrics {
    /**
     * Renaming a constant renames its metric key.
     */
    PLAN_OPTIMIZATION_LATENCY,
    PLAN_FAILURE,
    PLAN_PARTITION_PRUNING_LATENCY,
    PLAN_PARTITION_PRUNING_COUNT,
}

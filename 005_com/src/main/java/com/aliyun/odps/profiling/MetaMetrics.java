/*
 * Lists the metric keys, in three groups, whose name() strings MetaProfiling uses as counter names
 * when timing calls.
 */
package com.aliyun.odps.profiling;

public enum MetaMetrics {
    // meta
    META_LATENCY,
    /**
     * Gains one per timed call in this group, while META_LATENCY gains that call's elapsed time.
     */
    META_COUNT,
    META_PARTITIONS_LATENCY,
    META_GET_PARTITION,
    META_GET_COLUMN_STAT,
    META_UPDATE_COLUMN_STAT,
    META_GET_PROJECT_SETTING,
    META_GET_RESOURCE,
    META_GET_SHARD,
    META_CHECK_VERSION,
    META_GET_TABLE,
    META_UPDATE_USER_STAT,
    META_GET_FUNCTION,
    META_GET_HBO,
    META_REPARTITION_BUCKET,
    META_GET_TABLE_SINK_PATH,
    META_COUNT_SIZE,

    // pangu
    PANGU_LATENCY,
    PANGU_COUNT,
    PANGU_GET_SIZE,
    PANGU_LIST_FILES,

    // jni
    JNI_LATENCY,
    JNI_COUNT,
    JNI_GET_RESOURCE,
    JNI_GET_CLUSTER,
    JNI_GET_CACHE,
    JNI_DELETE_CACHE
}

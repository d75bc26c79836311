/*
 * Shared names used in job descriptions: configuration key strings, a task path, and enumerations
 * of legacy shuffle modes and shuffle carrier modes.
 */
package com.aliyun.odps.sqltask.job.description;

public class FuxiConstants {
    public final static String RUNTIME_ACCESS_POINT           = "AccessPoint";
    public final static String SHUFFLE_CARRIER_MODE           = "CarrierMode";
    public final static String DATA_TRANSPORTATION_MODE       = "Mode";

    public final static String STANDALONE_EXECUTION_TASK      = "/execution_task_dag2";

    /**
     * Unlike the other constants this field is not final, so it can be reassigned at runtime.
     */
    public static String DEDICATED_EXECUTION_TASK_USED_BY_JAVA_AM = "java_am_execution";

    public enum FuxiLegacyShuffleMode {
        MODE_COMMON, MODE_MAP_REDUCE, MODE_MAP_REDUCE_NOSORT, MODE_SORT_REDUCE, MODE_SLX
    }

    public enum CarrierMode {
        CARRIERMODE_PANGU, CARRIERMODE_TEMP_FILE
    }
}

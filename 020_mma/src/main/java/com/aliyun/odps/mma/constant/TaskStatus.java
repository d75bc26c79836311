package com.aliyun.odps.mma.constant;

/**
 * Steps of one table (or partition set) migration task, as reported to the mms server.
 */
public enum TaskStatus {
    /**
     * Task.run goes SCHEMA_DOING, DATA_DOING, DONE; FAILED or CANCELED can end it at any step.
     */
    SCHEMA_DOING,
    DATA_DOING,
    DONE,
    FAILED,
    CANCELED,
}

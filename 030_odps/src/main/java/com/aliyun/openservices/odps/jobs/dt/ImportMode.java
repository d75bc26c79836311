/*
 * Chooses whether loaded data is appended or overwrites; LoadDataStatement defaults to APPEND.
 */
package com.aliyun.openservices.odps.jobs.dt;

public enum ImportMode {
    APPEND,
    OVERWRITE
}

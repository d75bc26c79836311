/*
 * Column types that a data source can assign to its fields.
 */
package com.aliyun.openservices.odps.jobs.dt;

public enum DTDataType {
    BIGINT,
    DOUBLE,
    FLOADT,
    BOOLEAN,
    STRING
}

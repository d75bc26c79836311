package com.aliyun.odps.compiler.type;

/**
 * A point-in-time type: DATE, DATETIME or TIMESTAMP.
 */
public interface TemporalType extends Type {
}

package com.aliyun.odps.compiler.type;

/**
 * The interval types: an amount of time rather than a point in time.
 */
public interface TemporalAmountType extends Type {
}

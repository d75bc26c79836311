package com.aliyun.odps.compiler.function;

/**
 * A function giving one value per row.
 */
public interface ScalarFunction extends Function {
}

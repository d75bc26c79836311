package com.aliyun.odps.compiler.function;

/**
 * A function giving any number of rows, each of several columns, per input row.
 */
public interface TableFunction extends Function {
}

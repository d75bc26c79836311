package com.aliyun.odps.compiler.function;

/**
 * A function giving rows (a table) for each call.
 */
public interface TableFunction extends Function {
}

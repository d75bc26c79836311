package com.aliyun.odps.compiler.function.builtin.odps;

/**
 * Base of the built-in table-valued functions of a dialect.
 */
public class BuiltInTableFunctions extends BuiltInFunctionProvider {
}

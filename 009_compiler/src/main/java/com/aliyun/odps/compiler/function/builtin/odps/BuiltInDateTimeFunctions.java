package com.aliyun.odps.compiler.function.builtin.odps;

/**
 * Base of the built-in date and time functions of a dialect.
 */
public class BuiltInDateTimeFunctions extends BuiltInDateTimeFunctionProvider {
}

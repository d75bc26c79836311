package com.aliyun.odps.compiler.function;

/**
 * A user function that joins the rows of two inputs with the same key.
 */
public interface UserDefinedJoinFunction extends Function {
}

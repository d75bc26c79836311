package com.aliyun.odps.compiler.function;

/**
 * A method (not a constructor) of a user-defined type.
 */
public interface UdtMethod extends UdtExecutable {
}

package com.aliyun.odps.compiler.function;

/**
 * A property a UDF declares about itself (e.g. determinism).
 */
public interface FunctionHint {

  String getValue();
}

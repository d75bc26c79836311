package com.aliyun.odps.compiler.value;

/**
 * The value of a constant SQL NULL, told apart from "no value known" (Java null).
 */
public final class NullValue {

  public static final NullValue NUL = new NullValue();

  private NullValue() {
  }

  @Override
  public String toString() {
    return "NULL";
  }
}

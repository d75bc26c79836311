/*
 * Wraps a named boolean hint and exposes the value through FunctionHint as the string "true" or
 * "false".
 */
package com.aliyun.odps.compiler.function.udf;

import com.aliyun.odps.compiler.function.FunctionHint;

public class SimpleFunctionHint implements FunctionHint {
  private Object value;
  private String name;

  public SimpleFunctionHint(String name, boolean bValue) {
    this.name = name;
    this.value = bValue;
  }

  public String getName() {
    return this.name;
  }

  @Override
  public String getValue() {
    return value.toString();
  }
}

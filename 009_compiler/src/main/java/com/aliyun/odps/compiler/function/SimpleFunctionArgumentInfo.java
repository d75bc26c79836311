/*
 * Holds one call argument's type and, for a constant, its value. The hasValue flag tells a known
 * null value apart from having no value at all.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.Type;

public class SimpleFunctionArgumentInfo implements FunctionArgumentInfo {

  private final Type type;
  private final boolean hasValue;
  private final Object value;

  public SimpleFunctionArgumentInfo(Type type, boolean hasValue, Object value) {
    this.type = type;
    this.hasValue = hasValue;
    this.value = value;
  }

  /**
   * For an argument with no known value: hasValue is false and value is null.
   */
  public SimpleFunctionArgumentInfo(Type type) {
    this(type, false, null);
  }

  @Override
  public Type getType() {
    return type;
  }

  @Override
  public boolean hasValue() {
    return hasValue;
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    // Shows the value only when hasValue is set, as "type=value"; otherwise it shows just the
    // type, and a null type gives "null".
    return hasValue ? type + "=" + value : String.valueOf(type);
  }
}

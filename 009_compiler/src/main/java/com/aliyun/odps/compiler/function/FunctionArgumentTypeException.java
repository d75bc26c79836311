/*
 * Reports an argument whose type does not fit the expected one. matchArguments also uses it with
 * index -1 and a type parameter as the expected type when a binding falls outside that parameter's
 * accepted types.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.Type;

/**
 * An argument whose type can't be converted to the parameter's.
 */
public class FunctionArgumentTypeException extends FunctionResolveException {

  private final int argumentIndex;
  private final Type expectedType;
  private final Type actualType;

  public FunctionArgumentTypeException(int argumentIndex, Type expectedType, Type actualType) {
    super("argument " + argumentIndex + ": expected " + expectedType + ", got " + actualType);
    this.argumentIndex = argumentIndex;
    this.expectedType = expectedType;
    this.actualType = actualType;
  }

  public int getArgumentIndex() {
    return argumentIndex;
  }

  public Type getExpectedType() {
    return expectedType;
  }

  public Type getActualType() {
    return actualType;
  }
}

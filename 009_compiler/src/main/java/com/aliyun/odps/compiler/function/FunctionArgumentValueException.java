/*
 * Describes a constant argument whose value the parameter rejects, keeping both the value and a
 * text of what was expected.
 */
package com.aliyun.odps.compiler.function;

/**
 * An argument whose value is not one the parameter accepts.
 */
public class FunctionArgumentValueException extends FunctionResolveException {

  private final int argumentIndex;
  private final Object actualValue;
  private final String valueExpectation;

  public FunctionArgumentValueException(int argumentIndex, Object actualValue,
                                        String valueExpectation) {
    // Example: index 2, value 0 and expectation "positive" give "argument 2: 0, expected
    // positive"; a null value prints as null.
    super("argument " + argumentIndex + ": " + actualValue + ", expected " + valueExpectation);
    this.argumentIndex = argumentIndex;
    this.actualValue = actualValue;
    this.valueExpectation = valueExpectation;
  }

  public int getArgumentIndex() {
    return argumentIndex;
  }

  public Object getActualValue() {
    return actualValue;
  }

  public String getValueExpectation() {
    return valueExpectation;
  }
}

/*
 * Records which argument broke which constraint, together with the parameter and argument behind
 * it when they are known. matchArguments creates it for both single and group constraints, and
 * isFatal separates a type-level violation from a value-level one.
 */
package com.aliyun.odps.compiler.function;

/**
 * An argument that breaks a constraint of its parameter.
 */
public class FunctionArgumentConstraintViolationException extends FunctionResolveException {

  private final int argumentIndex;
  private final FunctionParameterConstraint constraint;

  private final FunctionParameterInfo parameterInfo;
  private final FunctionArgumentInfo argumentInfo;

  public FunctionArgumentConstraintViolationException(int argumentIndex,
                                                      FunctionParameterConstraint constraint) {
    // The parameter and argument stay null here.
    this(argumentIndex, constraint, null, null);
  }

  public FunctionArgumentConstraintViolationException(int argumentIndex,
                                                      FunctionParameterConstraint constraint,
                                                      FunctionParameterInfo parameterInfo,
                                                      FunctionArgumentInfo argumentInfo) {
    // argumentIndex is -1 when a failed group constraint reports no index, and the message then
    // reads "argument -1".
    super("argument " + argumentIndex + " " + constraint.getName());
    this.argumentIndex = argumentIndex;
    this.constraint = constraint;
    this.parameterInfo = parameterInfo;
    this.argumentInfo = argumentInfo;
  }

  /**
   * True when the broken constraint is not on the argument's value, so no value can satisfy it.
   */
  public boolean isFatal() {
    // The inverse of isValueConstraint: a type-level violation is fatal, while a value-level one
    // is not.
    return !constraint.isValueConstraint();
  }

  public FunctionParameterInfo getParameterInfo() {
    return parameterInfo;
  }

  public FunctionArgumentInfo getArgumentInfo() {
    return argumentInfo;
  }

  public int getArgumentIndex() {
    return argumentIndex;
  }

  public FunctionParameterConstraint getConstraint() {
    return constraint;
  }
}

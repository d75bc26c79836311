package com.aliyun.odps.compiler.function;

/**
 * An argument that breaks a constraint of its parameter.
 */
public class FunctionArgumentConstraintViolationException extends FunctionResolveException {

  private final int argumentIndex;
  private final FunctionParameterConstraint constraint;

  public FunctionArgumentConstraintViolationException(int argumentIndex,
                                                      FunctionParameterConstraint constraint) {
    super("argument " + argumentIndex + " " + constraint.getName());
    this.argumentIndex = argumentIndex;
    this.constraint = constraint;
  }

  public int getArgumentIndex() {
    return argumentIndex;
  }

  public FunctionParameterConstraint getConstraint() {
    return constraint;
  }
}

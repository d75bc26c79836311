package com.aliyun.odps.compiler.function;

/**
 * The user code run to type a call (a resolve method of the class) failed; the failure is the
 * cause.
 */
public class ResolveMethodInvokingException extends FunctionResolveException {

  private final Class udfClass;

  public ResolveMethodInvokingException(Class udfClass, Throwable cause) {
    // The message names the class and the cause's text, so udfClass must not be null.
    super("failed to resolve " + udfClass.getName() + ": " + cause, cause);
    this.udfClass = udfClass;
  }

  public Class getUdfClass() {
    return udfClass;
  }
}

package com.aliyun.odps.compiler.type;

/**
 * The type of an expression whose type check failed; it takes part in no comparison.
 */
public final class ErrorType extends AbstractPrimitiveType {

  public static final ErrorType Err = new ErrorType();

  private ErrorType() {
  }

  @Override
  public String getName() {
    return "ERROR";
  }

  /**
   * Reports no comparability, so any check that requires a comparable type rejects an expression
   * that already failed.
   */
  @Override
  public boolean isComparable() {
    return false;
  }

  @Override
  public boolean isEqualityComparable() {
    return false;
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}

/*
 * BOOLEAN as a single shared instance; the private constructor makes BOOLEAN its only value, so
 * callers can compare it by identity.
 */
package com.aliyun.odps.compiler.type;

/**
 * The boolean type.
 */
public final class BooleanType extends AbstractPrimitiveType {

  public static final BooleanType BOOLEAN = new BooleanType();

  private BooleanType() {
  }

  @Override
  public String getName() {
    return "BOOLEAN";
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}

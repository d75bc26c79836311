/*
 * BINARY as a single shared instance; the private constructor makes BINARY its only value, so
 * callers can compare it by identity.
 */
package com.aliyun.odps.compiler.type;

/**
 * BINARY: a byte string.
 */
public final class BinaryType extends AbstractPrimitiveType {

  public static final BinaryType BINARY = new BinaryType();

  private BinaryType() {
  }

  @Override
  public String getName() {
    return "BINARY";
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}

/*
 * Declares STRING as one shared string-type instance; the private constructor keeps identity
 * checks against it valid.
 */
package com.aliyun.odps.compiler.type;

/**
 * The unbounded character string type.
 */
public final class StringType extends AbstractStringType {

  public static final StringType STRING = new StringType();

  private StringType() {
  }

  @Override
  public String getName() {
    return "STRING";
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}

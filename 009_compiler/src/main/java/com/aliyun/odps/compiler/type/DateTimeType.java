/*
 * DATETIME as a single shared instance, compared by identity, and marked temporal through
 * TemporalType.
 */
package com.aliyun.odps.compiler.type;

/**
 * DATETIME: a point in time with millisecond precision.
 */
public final class DateTimeType extends AbstractPrimitiveType implements TemporalType {

  public static final DateTimeType DATETIME = new DateTimeType();

  private DateTimeType() {
  }

  @Override
  public String getName() {
    return "DATETIME";
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}

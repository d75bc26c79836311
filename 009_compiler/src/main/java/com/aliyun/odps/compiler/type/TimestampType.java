/*
 * Declares TIMESTAMP as one shared instance marked as a temporal type; the private constructor
 * keeps other instances out, so identity comparison works.
 */
package com.aliyun.odps.compiler.type;

/**
 * TIMESTAMP: a point in time with nanosecond precision.
 */
public final class TimestampType extends AbstractPrimitiveType implements TemporalType {

  public static final TimestampType TIMESTAMP = new TimestampType();

  private TimestampType() {
  }

  @Override
  public String getName() {
    return "TIMESTAMP";
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}

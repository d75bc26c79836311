/*
 * DATE as a single shared instance, compared by identity, and marked temporal through
 * TemporalType.
 */
package com.aliyun.odps.compiler.type;

/**
 * DATE: a calendar day.
 */
public final class DateType extends AbstractPrimitiveType implements TemporalType {

  public static final DateType DATE = new DateType();

  private DateType() {
  }

  @Override
  public String getName() {
    return "DATE";
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}

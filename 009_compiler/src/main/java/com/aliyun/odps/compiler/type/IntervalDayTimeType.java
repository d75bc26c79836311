/*
 * Declares INTERVAL DAY TIME as one shared temporal-amount instance.
 */
package com.aliyun.odps.compiler.type;

/**
 * INTERVAL DAY TIME: a duration in seconds and nanoseconds.
 */
public final class IntervalDayTimeType extends AbstractPrimitiveType implements TemporalAmountType {

  public static final IntervalDayTimeType INTERVAL_DAY_TIME = new IntervalDayTimeType();

  private IntervalDayTimeType() {
  }

  @Override
  public String getName() {
    // The spaces in this name become underscores when OdpsTypeInfoConverter looks up the SDK type.
    return "INTERVAL DAY TIME";
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}

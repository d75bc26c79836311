/*
 * Declares INTERVAL YEAR MONTH as a single shared interval instance.
 */
package com.aliyun.odps.compiler.type;

/**
 * INTERVAL YEAR MONTH: a duration in months.
 */
public final class IntervalYearMonthType extends AbstractPrimitiveType implements TemporalAmountType {

  /**
   * This is the only instance, since the private constructor below prevents others, so code can
   * compare against it with ==.
   */
  public static final IntervalYearMonthType INTERVAL_YEAR_MONTH = new IntervalYearMonthType();

  private IntervalYearMonthType() {
  }

  @Override
  public String getName() {
    return "INTERVAL YEAR MONTH";
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}

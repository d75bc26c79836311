/*
 * Literal node holding a year-month interval value and typed as INTERVAL_YEAR_MONTH.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.data.IntervalYearMonth;

/**
 * Literal of type INTERVAL_YEAR_MONTH, a number of years and months.
 */
public class IntervalYearMonthLiteral extends Literal {

  final IntervalYearMonth value;

  public IntervalYearMonthLiteral(ParseTreeInfo pt, IntervalYearMonth value) {
    super(pt);
    this.value = value;
  }

  @Override
  public Type type() {
    return PrimitiveTypes.INTERVAL_YEAR_MONTH;
  }

  @Override
  public IntervalYearMonth value() {
    return value;
  }

  @Override
  public IntervalYearMonthLiteral clone() {
    // The clone keeps the position and shares the same value object.
    return new IntervalYearMonthLiteral(pt, value);
  }

  @Override
  public String toString() {
    // The text inside the quotes is whatever the value's own toString gives.
    return "INTERVAL '" + value + "' YEAR TO MONTH";
  }
}

package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.data.IntervalDayTime;

/**
 * Literal of type INTERVAL_DAY_TIME, a number of days, hours, minutes and seconds.
 */
public class IntervalDayTimeLiteral extends Literal {

  final IntervalDayTime value;

  public IntervalDayTimeLiteral(ParseTreeInfo pt, IntervalDayTime value) {
    super(pt);
    this.value = value;
  }

  @Override
  public Type type() {
    return PrimitiveTypes.INTERVAL_DAY_TIME;
  }

  @Override
  public IntervalDayTime value() {
    return value;
  }

  @Override
  public IntervalDayTimeLiteral clone() {
    return new IntervalDayTimeLiteral(pt, value);
  }

  @Override
  public String toString() {
    return "INTERVAL '" + value + "' DAY TO SECOND";
  }
}

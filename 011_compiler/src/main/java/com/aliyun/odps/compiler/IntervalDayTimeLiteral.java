package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.data.IntervalDayTime;

import java.math.BigDecimal;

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
  /** As the days and h:m:s[.f] that a DAY TO SECOND literal reads. */
  public String toString() {
    // Example: 90061 seconds and 500000000 nanos give 90061.5, which prints as INTERVAL '1
    // 1:1:1.5' DAY TO SECOND.
    BigDecimal seconds = BigDecimal.valueOf(value.getTotalSeconds())
        .add(BigDecimal.valueOf(value.getNanos(), 9));
    // Fields come from the absolute value, so a negative interval gets a single leading '-'.
    BigDecimal[] minutes = seconds.abs().divideAndRemainder(BigDecimal.valueOf(60));
    long m = minutes[0].longValue();
    // Trailing zeros of the fraction are dropped and no exponent form is used, so whole seconds
    // print without a point.
    return "INTERVAL '" + (seconds.signum() < 0 ? "-" : "") + m / 1440 + " " + m / 60 % 24 + ":"
        + m % 60 + ":" + minutes[1].stripTrailingZeros().toPlainString() + "' DAY TO SECOND";
  }
}

/*
 * Represents a DATE literal. It holds a java.sql.Date, always reports the DATE type, and prints as
 * DATE followed by the quoted text that its date-time function provider formats. clone builds a
 * new literal with the same parse info, value and provider.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.builtin.odps.BuiltInDateTimeFunctionProvider;
import com.aliyun.odps.compiler.type.DateType;

import java.sql.Date;

/** 日期字面量 */
public class DateLiteral extends Literal {

  /** Date value of the literal. */
  Date value;

  /**
   * Used only to format the value in toString.
   */
  BuiltInDateTimeFunctionProvider provider;

  public DateLiteral(ParseTreeInfo pt, Date date, BuiltInDateTimeFunctionProvider provider) {
    super(pt);
    this.value = date;
    this.provider = provider;
  }

  @Override
  public DateType type() {
    return DateType.DATE;
  }

  @Override
  public Date value() {
    return this.value;
  }

  @Override
  public DateLiteral clone() {
    return new DateLiteral(pt, value, provider);
  }

  /**
   * Appends to the caller's buffer so that nested printing shares one builder.
   */
  public StringBuilder toString(StringBuilder buf) {
    return buf.append("DATE").append(' ')
        .append('\'').append(provider.toString(value)).append('\'');
  }

  @Override
  public String toString() {
    return toString(new StringBuilder()).toString();
  }
}

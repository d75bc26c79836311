/*
 * Represents a DATETIME literal holding a java.util.Date that is asserted non-null. It always
 * reports the DATETIME primitive type and prints as DATETIME followed by the quoted text its
 * provider formats. clone returns a new literal with the same parse info, value and provider.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.builtin.odps.BuiltInDateTimeFunctionProvider;
import com.aliyun.odps.compiler.type.DateTimeType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;

import java.util.Date;

public final class DateTimeLiteral extends Literal {

  Date value;

  /**
   * Used only to format the value in toString.
   */
  BuiltInDateTimeFunctionProvider provider;

  public DateTimeLiteral(ParseTreeInfo pt, Date date, BuiltInDateTimeFunctionProvider provider) {
    super(pt);
    assert date != null;
    this.value = date;
    this.provider = provider;
  }

  @Override
  public DateTimeType type() {
    return PrimitiveTypes.DATETIME;
  }

  @Override
  public Date value() {
    return this.value;
  }

  @Override
  public Literal clone() {
    return new DateTimeLiteral(pt, value, provider);
  }

  /**
   * Appends to the caller's buffer; toString below wraps this with a fresh builder.
   */
  public StringBuilder toString(StringBuilder buf) {
    return buf.append("DATETIME").append(' ')
        .append('\'').append(provider.toString(value)).append('\'');
  }
  
  @Override
  public String toString() {
    return toString(new StringBuilder()).toString();
  }

}

/*
 * Wraps a fixed Timestamp as a TIMESTAMP literal and relies on the given provider to render its
 * text.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.builtin.odps.BuiltInDateTimeFunctionProvider;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.TimestampType;

import java.sql.Timestamp;

/**
 * Literal of type TIMESTAMP; it prints as TIMESTAMP 'text', formatted by the provider.
 */
public final class TimestampLiteral extends Literal {

  final Timestamp value;

  final BuiltInDateTimeFunctionProvider provider;

  public TimestampLiteral(ParseTreeInfo pt, Timestamp value, BuiltInDateTimeFunctionProvider provider) {
    super(pt);
    // Checked only when Java assertions are enabled; otherwise a null value is stored as is.
    assert value != null;
    this.value = value;
    this.provider = provider;
  }

  @Override
  public TimestampType type() {
    return PrimitiveTypes.TIMESTAMP;
  }

  @Override
  public Timestamp value() {
    return value;
  }

  @Override
  public Literal clone() {
    // The copy is a new node but passes the same Timestamp and provider objects.
    return new TimestampLiteral(pt, value, provider);
  }

  @Override
  public String toString() {
    return toString(new StringBuilder()).toString();
  }

  public StringBuilder toString(StringBuilder buf) {
    // Appends to the caller's builder and returns it, so calls can be chained. The provider must
    // be non-null for this to print.
    return buf.append("TIMESTAMP").append(' ').append('\'').append(provider.toString(value)).append('\'');
  }
}

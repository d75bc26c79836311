/*
 * Holds a SQL float literal as a boxed Float, typed FloatingPointType.FLOAT. clone keeps the parse
 * info and value, and toString renders a value of 1.5f as float(1.5).
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.FloatingPointType;

/**
 * SQL float number literal.
 */
public final class FloatLiteral extends Literal {

  final Float value;

  public FloatLiteral(ParseTreeInfo pt, float value) {
    super(pt);
    this.value = value;
  }

  @Override
  public FloatingPointType type() {
    return FloatingPointType.FLOAT;
  }

  @Override
  public Float value() {
    return value;
  }

  @Override
  public FloatLiteral clone() {
    return new FloatLiteral(pt, value);
  }

  public StringBuilder toString(StringBuilder buf) {
    return buf.append("float(").append(value).append(')');
  }

  @Override
  public String toString() {
    return toString(new StringBuilder()).toString();
  }
}

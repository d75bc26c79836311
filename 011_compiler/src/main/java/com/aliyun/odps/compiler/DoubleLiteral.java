package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.FloatingPointType;
import com.aliyun.odps.compiler.type.Type;

/**
 * Literal of type DOUBLE, the type of a number written with a fraction or exponent.
 */
public class DoubleLiteral extends Literal {

  /**
   * Boxed, so value() and toString need no conversion.
   */
  final Double value;

  public DoubleLiteral(ParseTreeInfo pt, double value) {
    super(pt);
    this.value = value;
  }

  @Override
  public Type type() {
    return FloatingPointType.DOUBLE;
  }

  @Override
  public Double value() {
    return value;
  }

  @Override
  public DoubleLiteral clone() {
    // The copy shares pt.
    return new DoubleLiteral(pt, value);
  }

  @Override
  public String toString() {
    // Double.toString, so 1e10 prints as "1.0E10" and 0.5 as "0.5".
    return value.toString();
  }
}

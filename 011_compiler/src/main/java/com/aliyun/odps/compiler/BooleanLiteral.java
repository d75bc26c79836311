/*
 * Holds a parsed TRUE or FALSE constant of type BOOLEAN; clone copies it with its parse info, and
 * toString prints it back as the matching SQL keyword.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.BooleanType;
import com.aliyun.odps.compiler.type.Type;

/**
 * Literal TRUE or FALSE.
 */
public class BooleanLiteral extends Literal {

  final Boolean value;

  public BooleanLiteral(ParseTreeInfo pt, boolean value) {
    super(pt);
    this.value = value;
  }

  @Override
  public Type type() {
    return BooleanType.BOOLEAN;
  }

  @Override
  public Boolean value() {
    return value;
  }

  @Override
  public BooleanLiteral clone() {
    return new BooleanLiteral(pt, value);
  }

  @Override
  public String toString() {
    return value ? "TRUE" : "FALSE";
  }
}

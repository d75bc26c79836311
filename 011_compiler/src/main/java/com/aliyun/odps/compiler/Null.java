package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.VoidType;
import com.aliyun.odps.compiler.value.NullValue;

/**
 * The literal NULL; its type is VOID until a context gives it one.
 */
public class Null extends Literal {

  public Null(ParseTreeInfo pt) {
    super(pt);
  }

  @Override
  public Type type() {
    // VOID until a context assigns a type.
    return VoidType.VOID;
  }

  @Override
  public Object value() {
    // The value is NullValue.NUL rather than Java null, so Literal.equals treats any two NULLs as
    // equal.
    return NullValue.NUL;
  }

  @Override
  public Null clone() {
    // The clone keeps the original position.
    return new Null(pt);
  }

  @Override
  public String toString() {
    return "NULL";
  }
}

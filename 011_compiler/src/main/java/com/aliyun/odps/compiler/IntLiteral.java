package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;

/**
 * Literal of type INT, the type of an integer written without a suffix in the new type system.
 */
public class IntLiteral extends Literal {

  /**
   * Boxed so that value() can return it as an Integer; the constructor autoboxes.
   */
  final Integer value;

  public IntLiteral(ParseTreeInfo pt, int value) {
    super(pt);
    this.value = value;
  }

  @Override
  public Type type() {
    return PrimitiveTypes.INT;
  }

  @Override
  public Integer value() {
    return value;
  }

  @Override
  public IntLiteral clone() {
    // The copy shares the parse position.
    return new IntLiteral(pt, value);
  }

  @Override
  public String toString() {
    return value.toString();
  }
}

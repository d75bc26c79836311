package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;

/**
 * Literal of type TINYINT; it prints with a "Y" suffix, for example 5 becomes "5Y".
 */
public class TinyintLiteral extends Literal {

  final Byte value;

  /**
   * The byte is boxed into value, so value is never null.
   */
  public TinyintLiteral(ParseTreeInfo pt, byte value) {
    super(pt);
    this.value = value;
  }

  @Override
  public Type type() {
    return PrimitiveTypes.TINYINT;
  }

  @Override
  public Byte value() {
    return value;
  }

  @Override
  public TinyintLiteral clone() {
    return new TinyintLiteral(pt, value);
  }

  @Override
  public String toString() {
    // Negative values keep their sign; for example -3 prints as "-3Y".
    return value.toString() + 'Y';
  }
}

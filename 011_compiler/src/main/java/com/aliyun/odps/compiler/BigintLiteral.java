package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.IntegerType;
import com.aliyun.odps.compiler.type.Type;

/**
 * Literal of type BIGINT, the type of an integer written without a suffix.
 */
public class BigintLiteral extends Literal {

  final Long value;

  public BigintLiteral(ParseTreeInfo pt, long value) {
    super(pt);
    this.value = value;
  }

  public BigintLiteral(long value) {
    this(Token.EOF, value);
  }

  @Override
  public Type type() {
    return IntegerType.BIGINT;
  }

  @Override
  public Long value() {
    return value;
  }

  @Override
  public BigintLiteral clone() {
    return new BigintLiteral(pt, value);
  }

  @Override
  public String toString() {
    return value.toString();
  }
}

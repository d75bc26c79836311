package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.IntegerType;
import com.aliyun.odps.compiler.type.Type;

/**
 * Literal of type BIGINT. One written with the L suffix keeps it when printed; one whose type
 * comes from context (an integer without suffix in the old type system, a generated number)
 * prints bare.
 */
public class BigintLiteral extends Literal {

  /**
   * The value is never null, because every constructor takes a primitive long.
   */
  final Long value;
  final boolean implicit;

  public BigintLiteral(ParseTreeInfo pt, long value, boolean implicit) {
    super(pt);
    this.value = value;
    this.implicit = implicit;
  }

  public BigintLiteral(ParseTreeInfo pt, long value) {
    // Without a flag the literal is implicit and prints without L, e.g. 5 rather than 5L.
    this(pt, value, true);
  }

  public BigintLiteral(long value) {
    // A generated literal has no source text, so it is positioned at Token.EOF.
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
    // The copy keeps implicit, so it prints the same as the original.
    return new BigintLiteral(pt, value, implicit);
  }

  @Override
  public String toString() {
    return implicit ? value.toString() : value + "L";
  }
}

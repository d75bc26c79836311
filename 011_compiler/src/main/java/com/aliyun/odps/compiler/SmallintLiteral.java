/*
 * Literal node holding a boxed Short typed as SMALLINT; toString appends an 'S' suffix, so 7
 * prints as "7S", and clone copies position and value.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.IntegerType;
import com.aliyun.odps.compiler.type.Type;

public class SmallintLiteral extends Literal {

  Short value;

  public SmallintLiteral(ParseTreeInfo pt, Short value) {
    super(pt);
    this.value = value;
  }

  @Override
  public Type type() {
    return IntegerType.SMALLINT;
  }

  @Override
  public Short value() {
    return value;
  }

  public Literal clone() {
    return new SmallintLiteral(pt, value);
  }

  public String toString() {
    return value.toString() + 'S';
  }
}

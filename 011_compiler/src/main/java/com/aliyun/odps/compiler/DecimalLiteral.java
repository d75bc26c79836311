/*
 * Represents an exact numeric literal. Its DECIMAL type takes the precision and scale that
 * DecimalUtil derives from the value at construction. toString prints the value trimmed by
 * DecimalUtil followed by the suffix "BD".
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.builtin.odps.DecimalUtil;
import com.aliyun.odps.compiler.type.DecimalType;

import java.math.BigDecimal;

/** 精确的数值字面量 */
public final class DecimalLiteral extends Literal {
  
  private BigDecimal value;
  
  private DecimalType type;

  public DecimalLiteral(ParseTreeInfo pt, BigDecimal value) {
    super(pt);
    this.value = value;
    // The type is fixed here; clone rebuilds it from the same value instead of copying it.
    this.type = DecimalType.create(DecimalUtil.precision(value), DecimalUtil.scale(value));
  }

  @Override
  public DecimalType type() {
    return type;
  }

  @Override
  public BigDecimal value() {
    return value;
  }

  @Override
  public DecimalLiteral clone() {
    return new DecimalLiteral(pt, value);
  }

  @Override
  public String toString() {
    return DecimalUtil.trim(value()) + "BD";
  }

}

/*
 * FLOAT and DOUBLE, the two binary floating point types, as two shared instances told apart by
 * name and bit width. Both are numeric but inexact.
 */
package com.aliyun.odps.compiler.type;

/**
 * The binary floating point types FLOAT and DOUBLE.
 */
public final class FloatingPointType extends AbstractPrimitiveType implements NumericType {

  public static final FloatingPointType FLOAT = new FloatingPointType("FLOAT", 32);
  public static final FloatingPointType DOUBLE = new FloatingPointType("DOUBLE", 64);

  private final String name;
  private final int bitCount;

  private FloatingPointType(String name, int bitCount) {
    this.name = name;
    this.bitCount = bitCount;
  }

  public int getBitCount() {
    return bitCount;
  }

  /**
   * Decimal digits the type holds exactly: 7 for FLOAT, 15 for DOUBLE.
   */
  public int getPrecision() {
    // Any bit count other than 32 reports 15, so only FLOAT gives 7.
    return bitCount == 32 ? 7 : 15;
  }

  @Override
  public boolean isExact() {
    // Marks these as approximate, unlike DecimalType, which is exact.
    return false;
  }

  @Override
  public boolean isNumeric() {
    return true;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}

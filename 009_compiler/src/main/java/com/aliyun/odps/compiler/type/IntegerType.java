package com.aliyun.odps.compiler.type;

/**
 * The signed integer types TINYINT, SMALLINT, INT and BIGINT, told apart by their bit count.
 */
public final class IntegerType extends AbstractPrimitiveType implements NumericType {

  public static final IntegerType TINYINT = new IntegerType("TINYINT", 8);
  public static final IntegerType SMALLINT = new IntegerType("SMALLINT", 16);
  public static final IntegerType INT = new IntegerType("INT", 32);
  public static final IntegerType BIGINT = new IntegerType("BIGINT", 64);

  private final String name;
  private final int bitCount;

  /**
   * Private; the four constants are the only instances.
   */
  private IntegerType(String name, int bitCount) {
    this.name = name;
    this.bitCount = bitCount;
  }

  public int getBitCount() {
    return bitCount;
  }

  /**
   * Decimal digits of the largest value: 3, 5, 10 or 19.
   */
  public int getPrecision() {
    // Counts the digits of 2^(bits-1)-1: TINYINT 127 gives 3, INT 2147483647 gives 10, BIGINT
    // 9223372036854775807 gives 19.
    return String.valueOf((1L << (bitCount - 1)) - 1).length();
  }

  @Override
  public boolean isExact() {
    return true;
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

package com.aliyun.odps.compiler.type;

/**
 * The signed integer types TINYINT, SMALLINT, INT and BIGINT, told apart by their bit count.
 */
public final class IntegerType extends AbstractPrimitiveType {

  public static final IntegerType TINYINT = new IntegerType("TINYINT", 8);
  public static final IntegerType SMALLINT = new IntegerType("SMALLINT", 16);
  public static final IntegerType INT = new IntegerType("INT", 32);
  public static final IntegerType BIGINT = new IntegerType("BIGINT", 64);

  private final String name;
  private final int bitCount;

  private IntegerType(String name, int bitCount) {
    this.name = name;
    this.bitCount = bitCount;
  }

  public int getBitCount() {
    return bitCount;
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

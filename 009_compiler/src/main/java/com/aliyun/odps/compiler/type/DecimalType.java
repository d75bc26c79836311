/*
 * DECIMAL with a precision and a scale. create checks the pair and hands back the shared legacy
 * instance for (54,18); every other pair gets a fresh instance, compared by value. The
 * unknown-precision marker holds the same numbers as the legacy one but is a separate object: it
 * equals only itself, prints as bare DECIMAL, and isLegacy is false for it.
 */
package com.aliyun.odps.compiler.type;

/**
 * DECIMAL(precision, scale). DECIMAL_LEGACY is the old unbounded decimal (54, 18);
 * DECIMAL_UNKNOWN_PRECISION_SCALE stands for a decimal whose precision and scale are fixed later
 * (see TypeUtil.fixDecimalType) and is told apart by identity.
 */
public final class DecimalType extends AbstractPrimitiveType implements NumericType {

  public static final int MAX_PRECISION = 38;
  public static final int LEGACY_PRECISION = 54;
  public static final int LEGACY_SCALE = 18;

  public static final DecimalType DECIMAL_LEGACY = new DecimalType(LEGACY_PRECISION, LEGACY_SCALE);
  public static final DecimalType DECIMAL_UNKNOWN_PRECISION_SCALE =
      new DecimalType(LEGACY_PRECISION, LEGACY_SCALE);

  private final int precision;
  private final int scale;

  private DecimalType(int precision, int scale) {
    this.precision = precision;
    this.scale = scale;
  }

  public static DecimalType create(int precision, int scale) {
    // Only the scale is checked against the precision, so (10,12) throws; a precision above
    // MAX_PRECISION is not rejected here.
    if (scale < 0 || scale > precision) {
      throw new IllegalArgumentException(
          "invalid decimal precision/scale: (" + precision + "," + scale + ")");
    }
    // Returning the shared object keeps isLegacy, which tests identity, true for every (54,18)
    // decimal made through create.
    if (precision == LEGACY_PRECISION && scale == LEGACY_SCALE) {
      return DECIMAL_LEGACY;
    }
    return new DecimalType(precision, scale);
  }

  public int getPrecision() {
    return precision;
  }

  public int getScale() {
    return scale;
  }

  @Override
  public boolean isExact() {
    return true;
  }

  public boolean isLegacy() {
    return this == DECIMAL_LEGACY;
  }

  @Override
  public boolean isNumeric() {
    return true;
  }

  @Override
  public boolean isSimple() {
    return false;
  }

  @Override
  public String getName() {
    return "DECIMAL";
  }

  @Override
  public String toString() {
    if (this == DECIMAL_UNKNOWN_PRECISION_SCALE) {
      return getName();
    }
    return getName() + '(' + precision + ',' + scale + ')';
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The unknown marker matches nothing but itself, so comparing it with DECIMAL_LEGACY gives
    // false despite equal fields.
    if (!(o instanceof DecimalType) || this == DECIMAL_UNKNOWN_PRECISION_SCALE
        || o == DECIMAL_UNKNOWN_PRECISION_SCALE) {
      return false;
    }
    DecimalType that = (DecimalType) o;
    return precision == that.precision && scale == that.scale;
  }

  @Override
  public int hashCode() {
    // (10,2) hashes to 312; the unknown marker hashes like legacy, to 1692, which is consistent
    // with equals.
    return 31 * precision + scale;
  }
}

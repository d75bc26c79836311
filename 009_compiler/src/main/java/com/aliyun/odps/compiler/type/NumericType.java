package com.aliyun.odps.compiler.type;

/**
 * A numeric type; exact ones (integers, decimals) hold their values without rounding.
 */
public interface NumericType extends Type {

  /**
   * True when values are held without rounding: integers and decimals. False for FLOAT and DOUBLE.
   */
  boolean isExact();
}

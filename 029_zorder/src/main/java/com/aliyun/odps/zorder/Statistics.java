/*
 * Tracks, for one column, its value type, whether any null was seen, and the smallest and largest
 * non-null values, then turns that range into a bit width through BitsCalculator. The constructor
 * fixes the type, update folds in each value, and calculateUsefulBits reads the result.
 */
package com.aliyun.odps.zorder;

/**
 * Each field corresponds a statistics object.
 */
public class Statistics {
  public enum Type {
    STRING,
    BIGINT,
    INT,
    DOUBLE,
    FLOAT
  }

  Type type;
  boolean hasNull = false;
  Object min = null;
  Object max = null;

  public Statistics(String typeName) {
    // Type names are case-sensitive; any name other than the five listed throws.
    switch (typeName) {
      case "string":
        type = Type.STRING;
        break;
      case "bigint":
        type = Type.BIGINT;
        break;
      case "int":
        type = Type.INT;
        break;
      case "double":
        type = Type.DOUBLE;
        break;
      case "float":
        type = Type.FLOAT;
        break;
      default:
        throw new IllegalArgumentException("unknown type: " + typeName);
    }
  }

  public void update(Object value) {
    // Each non-null value is cast to the boxed class of the type, so a value of another class
    // throws ClassCastException.
    if (value == null)
      hasNull = true;
    else if (type == Type.STRING)
      updateString((String)value);
    else if (type == Type.BIGINT)
      updateLong((Long)value);
    else if (type == Type.INT)
      updateInt((Integer)value);
    else if (type == Type.DOUBLE)
      updateDouble((Double)value);
    else if (type == Type.FLOAT)
      updateFloat((Float)value);
    else
      throw new RuntimeException("Should never reach here!");
  }

  private void updateString(String value) {
    // The first value seeds both bounds; after that a value below min cannot also exceed max, so
    // one else-if is enough.
    if (min == null) {
      min = value;
      max = value;
    } else if (value.compareTo((String)min) < 0) {
      min = value;
    } else if (value.compareTo((String)max) > 0) {
      max = value;
    }
  }

  private void updateLong(Long value) {
    if (min == null) {
      min = value;
      max = value;
    } else if (value < (Long)min) {
      min = value;
    } else if (value > (Long)max) {
      max = value;
    }
  }

  private void updateInt(Integer value) {
    if (min == null) {
      min = value;
      max = value;
    } else if (value < (Integer)min) {
      min = value;
    } else if (value > (Integer)max) {
      max = value;
    }
  }

  private void updateDouble(Double value) {
    // A NaN compares false both ways, so it only becomes a bound if it arrives first.
    if (min == null) {
      min = value;
      max = value;
    } else if (value < (Double)min) {
      min = value;
    } else if (value > (Double)max) {
      max = value;
    }
  }

  private void updateFloat(Float value) {
    if (min == null) {
      min = value;
      max = value;
    } else if (value < (Float)min) {
      min = value;
    } else if (value > (Float)max) {
      max = value;
    }
  }

  public int calculateUsefulBits(int upperBound) {
    // With no non-null value the width is 1. BIGINT bounds 0 and 5 give a range of 6 and so 3
    // bits, and strings always get upperBound.
    if (min == null)
      return 1;
    else if (type == Type.BIGINT)
      return BitsCalculator.calculate((Long)min, (Long)max);
    else if (type == Type.INT)
      return BitsCalculator.calculate((Integer)min, (Integer)max);
    else if (type == Type.DOUBLE)
      return BitsCalculator.calculate((Double)min, (Double)max);
    else if (type == Type.FLOAT)
      return BitsCalculator.calculate((Float)min, (Float)max);
    else
      return upperBound;
  }
}

/*
 * Runtime value of the script language, pairing a Java object with one of the type names boolean,
 * bigint, double, string or datetime, or void for an untyped null. The one-argument constructor
 * infers the type from the object's class and rejects out-of-range values; the two-argument
 * constructor makes a null of a given type. Types are compared with ==, so they must be the
 * literal strings used here. compareTo orders only values of the same type, and equals is built on
 * it.
 */
package com.aliyun.odps.pl.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DEPLValue implements Comparable<DEPLValue> {
  // datetime format
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  static {
    // Lenient parsing is off, so a field out of range, such as month 13, is rejected instead of
    // rolling into the next year.
    dateFormat.setLenient(false);
  }
  /**
   * Bounds of the allowed datetime range, set again on each datetime check.
   */
  private static Date minDatetime;
  private static Date maxDatetime;

  // a null value keeps its declared type; "void" marks an untyped null
  private String type;
  private Object value;

  /**
   * Only Boolean, Long, Double, String and Date are accepted; for example, an Integer 5 throws and
   * must be passed as 5L.
   */
  public DEPLValue(Object value) throws DEPLException {
    if (value == null) {
      throw new DEPLException("ODPS-0220009: Internal error - " +
              "using a null object to construct DEPLValue.");
    }

    this.value = value;

    if (value instanceof Boolean) {
      type = "boolean";
    } else if (value instanceof Long) {
      type = "bigint";
    } else if (value instanceof Double) {
      type = "double";
    } else if (value instanceof String) {
      type = "string";
    } else if (value instanceof Date) {
      type = "datetime";
    } else {
      throw new DEPLException("ODPS-0220009: Internal error - " +
              "invalid variable type " + value + " (" + value.getClass() + ")");
    }

    checkOverflow(type, value);
  }

  /**
   * The second argument is ignored and the value is always null, so this only fixes the type.
   */
  public DEPLValue(String type, Object useless) throws DEPLException {
    if (type != "void" && type != "boolean" && type != "bigint" &&
        type != "double" && type != "string" && type != "datetime") {
      throw new DEPLException("ODPS-0220009: Internal error - " +
              "invalid variable type " + type);
    }

    this.type = type;
    this.value = null;
  }

  /**
   * bigint rejects only Long.MIN_VALUE, which leaves the symmetric range ±9223372036854775807.
   * double rejects infinity and NaN.
   */
  void checkOverflow(String type, Object value) throws DEPLException {
    // check for overflow
    if (type == "bigint"
        && ((Long)value) == Long.MIN_VALUE) {
      throw new DEPLException("ODPS-0220015: Data overflow - " +
          "cannot construct DEPLValue using " + value + " for type " + type);
    }

    if (type == "double"
        && (((Double)value).isInfinite() || ((Double)value).isNaN())) {
      throw new DEPLException("ODPS-0220015: Data overflow - " +
          "cannot construct DEPLValue using " + value + " for type " + type);
    }

    // The limit counts bytes in the platform default charset, not characters: 400 characters of 3
    // bytes each in UTF-8 give 1200 bytes and fail, while the message reports 400.
    if (type == "string"
        && ((String)value).getBytes().length > 1000) {
      throw new DEPLException("ODPS-0220015: Data overflow - cannot construct DEPLValue using '"
          + ((String)value).substring(0, 10) + "...' for type " + type + ", "
          + "string length could not be more than 1000, "
          + "but current length is " + ((String)value).length());
    }

    // Allowed range is 0001-01-01 00:00:00 to 9999-12-31 23:59:59 inclusive. A ParseException here
    // can come only from the two fixed bound strings.
    if (type == "datetime") {
      try {
        minDatetime = dateFormat.parse("0001-01-01 00:00:00");
        maxDatetime = dateFormat.parse("9999-12-31 23:59:59");
        if (((Date)value).compareTo(minDatetime) < 0
            || ((Date)value).compareTo(maxDatetime) > 0) {
          throw new DEPLException("ODPS-0220015: Data overflow - cannot construct DEPLValue using \""
              + dateFormat.format(value) + "\" for type " + type);
        }
      } catch (ParseException e) {
        throw new RuntimeException("ODPS-0220025: " +
            "Invalid datetime or format, expected format is 'yyyy-mm-dd hh:mi:ss' - "
            + e.getMessage());
      }
    }
  }

  public String getType() {
    return type;
  }

  /**
   * Each isXXX check is also true for void, so an untyped null passes every type test.
   */
  public boolean isBoolean() {
    return type == "boolean" || type == "void";
  }

  public boolean isBigInt() {
    return type == "bigint" || type == "void";
  }

  public boolean isDouble() {
    return type == "double" || type == "void";
  }

  public boolean isString() {
    return type == "string" || type == "void";
  }

  public boolean isDateTime() {
    return type == "datetime" || type == "void";
  }

  public boolean isNull() {
    return value == null;
  }

  public Object getValue() {
    return value;
  }

  // asXXX() casts the value without checking the type
  public Boolean asBoolean() {
    return (Boolean) value;
  }

  public Long asBigInt() {
    return (Long) value;
  }

  public Double asDouble() {
    return (Double) value;
  }

  public String asString() {
    return (String) value;
  }

  public Date asDateTime() {
    return (Date) value;
  }

  /**
   * Mixed types, and void on either side, reach the final throw: bigint 1 against double 1.0
   * throws instead of comparing as numbers.
   */
  @Override
  public int compareTo(DEPLValue that) {
    if (this.getType() == that.getType() && this.getType() != "void"
        && this.isNull() && that.isNull()) {
      return 0;
    }

    if (this.getType() == "boolean" && that.getType() == "boolean") {
      return this.asBoolean().compareTo(that.asBoolean());
    }

    if (this.getType() == "bigint" && that.getType() == "bigint") {
        return this.asBigInt().compareTo(that.asBigInt());
    }

    if (this.getType() == "double" && that.getType() == "double") {
        return this.asDouble().compareTo(that.asDouble());
    }

    if (this.getType() == "string" && that.getType() == "string") {
        return this.asString().compareTo(that.asString());
    }

    if (this.getType() == "datetime" && that.getType() == "datetime") {
      return this.asDateTime().compareTo(that.asDateTime());
    }

    throw new RuntimeException("ODPS-0220009: Internal error - " +
        "illegally compare `" + this.toString() + "` to `" + that.toString() + "`, " +
        "two elements' type should be same, but current got "
        + this.getType() + " and " + that.getType());
  }

  @Override
  public boolean equals(Object o) {
    // Because this relies on compareTo, comparing values of different types throws instead of
    // returning false.
    return this.compareTo((DEPLValue)o) == 0 ? true : false;
  }

  public int hashCode() {
      // Hashes only the wrapped object, so equal values of the same type hash alike, and every
      // null hashes to 0.
      return this.value == null ? 0 : this.value.hashCode();
  }

  @Override
  public String toString() {
    // isNull must come first because the isXXX checks are also true for void. Booleans then print
    // as TRUE or FALSE, and datetimes use the yyyy-MM-dd HH:mm:ss pattern.
    if (isNull()) {
      return "NULL";
    }

    if (isDateTime()) {
      return dateFormat.format(this.asDateTime());
    }

    if (isBoolean()) {
      return String.valueOf(value).toUpperCase();
    }

    return String.valueOf(value);
  }
}

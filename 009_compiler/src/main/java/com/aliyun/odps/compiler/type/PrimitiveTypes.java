/*
 * Gathers the built-in types as constants that point at each type's single instance, and builds a
 * name lookup for the plain ones when the class loads.
 */
package com.aliyun.odps.compiler.type;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The built-in primitive types, each a single instance, and their lookup by name.
 */
public final class PrimitiveTypes {

  public static final IntegerType TINYINT = IntegerType.TINYINT;
  public static final IntegerType SMALLINT = IntegerType.SMALLINT;
  public static final IntegerType INT = IntegerType.INT;
  public static final IntegerType BIGINT = IntegerType.BIGINT;
  public static final FloatingPointType FLOAT = FloatingPointType.FLOAT;
  public static final FloatingPointType DOUBLE = FloatingPointType.DOUBLE;
  public static final StringType STRING = StringType.STRING;
  /**
   * CHAR and VARCHAR hold the maximum-length instances and are left out of the name lookup below.
   */
  public static final CharType CHAR = CharType.CHAR_MAX;
  public static final VarCharType VARCHAR = VarCharType.VAR_CHAR_MAX;
  public static final BooleanType BOOLEAN = BooleanType.BOOLEAN;
  public static final DateTimeType DATETIME = DateTimeType.DATETIME;
  public static final DateType DATE = DateType.DATE;
  public static final TimestampType TIMESTAMP = TimestampType.TIMESTAMP;
  public static final BinaryType BINARY = BinaryType.BINARY;
  public static final IntervalDayTimeType INTERVAL_DAY_TIME = IntervalDayTimeType.INTERVAL_DAY_TIME;
  public static final IntervalYearMonthType INTERVAL_YEAR_MONTH =
      IntervalYearMonthType.INTERVAL_YEAR_MONTH;
  public static final VoidType VOID = VoidType.VOID;
  public static final AnyType ANY = AnyType.ANY;

  private static final Map<String, Type> BY_NAME = new LinkedHashMap<>();

  static {
    for (Type t : new Type[]{TINYINT, SMALLINT, INT, BIGINT, FLOAT, DOUBLE, STRING, BOOLEAN,
                             DATETIME, DATE, TIMESTAMP, BINARY, INTERVAL_DAY_TIME,
                             INTERVAL_YEAR_MONTH, VOID, ANY}) {
      // Keyed by getName(), so a name with spaces such as INTERVAL DAY TIME is stored with the
      // spaces.
      BY_NAME.put(t.getName(), t);
    }
  }

  /**
   * Cannot be instantiated; only the constants and valueOf are used.
   */
  private PrimitiveTypes() {
  }

  /**
   * The simple primitive type of that (upper case) name, or null.
   */
  public static Type valueOf(String name) {
    // The match is exact and case-sensitive: "BIGINT" gives the BIGINT instance, while "bigint" or
    // "CHAR" give null.
    return BY_NAME.get(name);
  }
}

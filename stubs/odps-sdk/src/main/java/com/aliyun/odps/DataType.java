/* Stand-in for the old MapReduce API's column type codes: bigint 0, double 1, boolean 2, string 3, datetime 4. */
package com.aliyun.odps;

public final class DataType {

  public static final byte BIGINT = 0;
  public static final byte DOUBLE = 1;
  public static final byte BOOLEAN = 2;
  public static final byte STRING = 3;
  public static final byte DATETIME = 4;

  private DataType() {
  }

  /** The code of a type name such as "bigint" or "STRING"; an unknown name throws. */
  public static byte convertToDataType(String type) {
    switch (type.trim().toLowerCase()) {
      case "bigint":
        return BIGINT;
      case "double":
        return DOUBLE;
      case "boolean":
        return BOOLEAN;
      case "string":
        return STRING;
      case "datetime":
        return DATETIME;
      default:
        throw new IllegalArgumentException("Unknown data type: " + type);
    }
  }
}

/*
 * Holds one named column value with its ODPS type for local-run data and orders cells numerically
 * where possible. The three-argument constructor turns string input into typed values and treats a
 * single NUL character as null. toString writes null back as that character, so text round-trips.
 */
package com.aliyun.odps.sqltask.dependency.localrun.model;

import com.aliyun.odps.OdpsType;
import com.aliyun.odps.type.TypeInfoFactory;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInComparisonOperators;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.math.BigDecimal;

public class CellData {
  public static BuiltInComparisonOperators comparator = new BuiltInComparisonOperators();
  private String colName;
  private Object value;
  private OdpsType odpsType;
  private static Logger logger = ConsoleLogger.createLogger();


  public CellData(String colName, Object value) {
    this.colName = colName;
    this.value = value;
    // The value must be non-null here because its class name picks the type.
    odpsType =
            LocalRunUtils.getOdpsType(value.getClass().getCanonicalName());
  }

  public CellData(String colName, Object value, OdpsType odpsType) {
    this.colName = colName;
    this.odpsType = odpsType;
    this.value = value;
    if (value instanceof String) {
      // A string made of just the character 0 is the null marker.
      if (value.equals(String.valueOf((char) 0))) {
        this.value = null;
      } else {
        this.value = LocalRunUtils.toNumericValue((String) value, TypeInfoFactory.getPrimitiveTypeInfo(odpsType));
      }
    }

  }

  public String getColName() {
    return colName;
  }

  public void setColName(String colName) {
    this.colName = colName;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public OdpsType getOdpsType() {
    return odpsType;
  }

  public void setOdpsType(OdpsType odpsType) {
    this.odpsType = odpsType;
  }

  /**
   * Null on either side returns 1, so such cells never compare equal. Otherwise values compare as
   * numbers, and only when a string fails to parse do both fall back to string order. For "10" and
   * "9" the numeric path gives 1, where string order would give -1.
   */
  public static int compare(CellData data1, CellData data2) {
    if (data1.getValue() == null || data2.getValue() == null) {
      return 1;
    }
    try {
      double value1 = data1.getNumericValue();
      double value2 = data2.getNumericValue();
      return value1 == value2 ? 0 : value1 > value2 ? 1 : -1;
    } catch (NumberFormatException e) {
      String value1 = String.valueOf(data1.getValue());
      String value2 = String.valueOf(data2.getValue());
      return value1.compareTo(value2);
    }
  }

  @Override
  public String toString() {
    return value == null ? String.valueOf((char) 0) : value.toString();
  }

  public boolean equals(CellData cellData) {
    int code = compare(this, cellData);
    return code == 0;
  }

  @Override
  public int hashCode() {
    return value == null ? 0 : value.hashCode();
  }

  /**
   * Widens each boxed numeric type to double. Strings are parsed and may throw
   * NumberFormatException, which compare catches. Any other type is logged and read as 0.0.
   */
  public double getNumericValue() {
    if (value instanceof Long) {
      return (Long) value;
    } else if (value instanceof Integer) {
      return (Integer) value;
    } else if (value instanceof Float) {
      return (Float) value;
    } else if (value instanceof Double) {
      return (Double) value;
    } else if (value instanceof String) {
      return Double.parseDouble((String) value);
    } else if (value instanceof BigDecimal) {
      return ((BigDecimal) value).doubleValue();
    } else if (value instanceof Short) {
      return ((Short) value).shortValue();
    } else if (value instanceof Byte) {
      return ((Byte) value).byteValue();
    } else {
      logger.logError("Invalid cell data type: " + value.getClass().toString());
      return 0.0;
    }
  }
}

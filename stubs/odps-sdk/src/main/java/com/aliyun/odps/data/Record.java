/* Stand-in for the service SDK's table record: one row of values addressed by column index or name. */
package com.aliyun.odps.data;

import java.math.BigDecimal;
import java.util.Date;

import com.aliyun.odps.Column;

public interface Record {

  int getColumnCount();

  Column[] getColumns();

  boolean isNull(int idx);

  boolean isNull(String columnName);

  void set(int idx, Object value);

  Object get(int idx);

  void set(String columnName, Object value);

  Object get(String columnName);

  void setBigint(int idx, Long value);

  Long getBigint(int idx);

  void setBigint(String columnName, Long value);

  Long getBigint(String columnName);

  void setDouble(int idx, Double value);

  Double getDouble(int idx);

  void setDouble(String columnName, Double value);

  Double getDouble(String columnName);

  void setBoolean(int idx, Boolean value);

  Boolean getBoolean(int idx);

  void setBoolean(String columnName, Boolean value);

  Boolean getBoolean(String columnName);

  void setDatetime(int idx, Date value);

  Date getDatetime(int idx);

  void setDatetime(String columnName, Date value);

  Date getDatetime(String columnName);

  void setDecimal(int idx, BigDecimal value);

  BigDecimal getDecimal(int idx);

  void setDecimal(String columnName, BigDecimal value);

  BigDecimal getDecimal(String columnName);

  void setString(int idx, String value);

  String getString(int idx);

  void setString(String columnName, String value);

  String getString(String columnName);

  void setString(int idx, byte[] value);

  void setString(String columnName, byte[] value);

  byte[] getBytes(int idx);

  byte[] getBytes(String columnName);

  void set(Object[] values);

  Object[] toArray();

  Record clone();
}

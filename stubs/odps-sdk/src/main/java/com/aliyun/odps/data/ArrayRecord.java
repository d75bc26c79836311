/* Stand-in for the service SDK's array-backed Record. */
package com.aliyun.odps.data;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.aliyun.odps.Column;
import com.aliyun.odps.TableSchema;

public class ArrayRecord implements Record {

  private final Column[] columns;
  private final Object[] values;
  private final Map<String, Integer> index = new HashMap<>();

  public ArrayRecord(Column[] columns) {
    this.columns = columns;
    this.values = new Object[columns.length];
    for (int i = 0; i < columns.length; i++) {
      index.put(columns[i].getName().toLowerCase(), i);
    }
  }

  public ArrayRecord(Column[] columns, Object[] values) {
    this(columns);
    set(values);
  }

  public ArrayRecord(TableSchema schema) {
    this(schema.getColumns().toArray(new Column[0]));
  }

  private int idx(String name) {
    Integer i = index.get(name.toLowerCase());
    if (i == null) {
      throw new IllegalArgumentException("No such column: " + name);
    }
    return i;
  }

  public int getColumnCount() {
    return columns.length;
  }

  public Column[] getColumns() {
    return columns;
  }

  public boolean isNull(int idx) {
    return values[idx] == null;
  }

  public boolean isNull(String columnName) {
    return isNull(idx(columnName));
  }

  public void set(int idx, Object value) {
    values[idx] = value;
  }

  public Object get(int idx) {
    return values[idx];
  }

  public void set(String columnName, Object value) {
    set(idx(columnName), value);
  }

  public Object get(String columnName) {
    return get(idx(columnName));
  }

  public void setBigint(int idx, Long value) {
    set(idx, value);
  }

  public Long getBigint(int idx) {
    Object v = values[idx];
    return v == null || v instanceof Long ? (Long) v : Long.valueOf(((Number) v).longValue());
  }

  public void setBigint(String columnName, Long value) {
    setBigint(idx(columnName), value);
  }

  public Long getBigint(String columnName) {
    return getBigint(idx(columnName));
  }

  public void setDouble(int idx, Double value) {
    set(idx, value);
  }

  public Double getDouble(int idx) {
    Object v = values[idx];
    return v == null || v instanceof Double ? (Double) v : Double.valueOf(((Number) v).doubleValue());
  }

  public void setDouble(String columnName, Double value) {
    setDouble(idx(columnName), value);
  }

  public Double getDouble(String columnName) {
    return getDouble(idx(columnName));
  }

  public void setBoolean(int idx, Boolean value) {
    set(idx, value);
  }

  public Boolean getBoolean(int idx) {
    return (Boolean) values[idx];
  }

  public void setBoolean(String columnName, Boolean value) {
    setBoolean(idx(columnName), value);
  }

  public Boolean getBoolean(String columnName) {
    return getBoolean(idx(columnName));
  }

  public void setDatetime(int idx, Date value) {
    set(idx, value);
  }

  public Date getDatetime(int idx) {
    return (Date) values[idx];
  }

  public void setDatetime(String columnName, Date value) {
    setDatetime(idx(columnName), value);
  }

  public Date getDatetime(String columnName) {
    return getDatetime(idx(columnName));
  }

  public void setDecimal(int idx, BigDecimal value) {
    set(idx, value);
  }

  public BigDecimal getDecimal(int idx) {
    return (BigDecimal) values[idx];
  }

  public void setDecimal(String columnName, BigDecimal value) {
    setDecimal(idx(columnName), value);
  }

  public BigDecimal getDecimal(String columnName) {
    return getDecimal(idx(columnName));
  }

  public void setString(int idx, String value) {
    set(idx, value);
  }

  public String getString(int idx) {
    Object v = values[idx];
    if (v == null || v instanceof String) {
      return (String) v;
    }
    return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString();
  }

  public void setString(String columnName, String value) {
    setString(idx(columnName), value);
  }

  public String getString(String columnName) {
    return getString(idx(columnName));
  }

  public void setString(int idx, byte[] value) {
    set(idx, value);
  }

  public void setString(String columnName, byte[] value) {
    setString(idx(columnName), value);
  }

  public byte[] getBytes(int idx) {
    Object v = values[idx];
    if (v == null || v instanceof byte[]) {
      return (byte[]) v;
    }
    if (v instanceof Binary) {
      return ((Binary) v).data();
    }
    return v.toString().getBytes(StandardCharsets.UTF_8);
  }

  public byte[] getBytes(String columnName) {
    return getBytes(idx(columnName));
  }

  public void set(Object[] values) {
    if (values.length != this.values.length) {
      throw new IllegalArgumentException(
          "Record has " + this.values.length + " columns, got " + values.length + " values");
    }
    System.arraycopy(values, 0, this.values, 0, values.length);
  }

  public Object[] toArray() {
    return values.clone();
  }

  public ArrayRecord clone() {
    return new ArrayRecord(columns, values);
  }

  @Override
  public String toString() {
    return Arrays.toString(values);
  }
}

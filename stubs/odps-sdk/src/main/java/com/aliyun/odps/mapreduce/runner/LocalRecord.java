/*
 * The old MapReduce API's Record as the local MapReduce host hands it out: Writable values for the
 * columns of an input or output table, converted from and to the warehouse's stored values.
 */
package com.aliyun.odps.mapreduce.runner;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.aliyun.odps.Column;
import com.aliyun.odps.FieldSchema;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.Record;
import com.aliyun.odps.data.Binary;
import com.aliyun.odps.io.BigDecimalWritable;
import com.aliyun.odps.io.BooleanWritable;
import com.aliyun.odps.io.ByteWritable;
import com.aliyun.odps.io.BytesWritable;
import com.aliyun.odps.io.DatetimeWritable;
import com.aliyun.odps.io.DoubleWritable;
import com.aliyun.odps.io.FloatWritable;
import com.aliyun.odps.io.InputBlobWritable;
import com.aliyun.odps.io.IntWritable;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.OutputBlobWritable;
import com.aliyun.odps.io.ShortWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableRecord;

public class LocalRecord implements WritableRecord {

  private static final char SEPARATOR = '\u0001';
  private static final String NULL = "\\N";

  private final Column[] columns;
  private final FieldSchema[] fields;
  private final Map<String, Integer> index = new HashMap<>();
  private Writable[] values;
  /** The output label of a record made for a job output. */
  String label;

  public LocalRecord(Column[] columns) {
    this.columns = columns;
    this.fields = new FieldSchema[columns.length];
    for (int i = 0; i < columns.length; i++) {
      fields[i] = new FieldSchema(columns[i].getName(), columns[i].getTypeInfo().getTypeName()
          .toLowerCase(), columns[i].getComment());
      index.put(columns[i].getName().toLowerCase(), i);
    }
    values = new Writable[columns.length];
  }

  /** A record holding a stored row's values. */
  public LocalRecord(Column[] columns, Object[] row) {
    this(columns);
    for (int i = 0; i < columns.length; i++) {
      values[i] = toWritable(i < row.length ? row[i] : null, columns[i].getType());
    }
  }

  private int idx(String col) throws IOException {
    Integer i = index.get(col.toLowerCase());
    if (i == null) {
      throw new IOException("ODPS-0730001: Invalid field name: " + col);
    }
    return i;
  }

  private void check(int idx) {
    if (idx < 0 || idx >= values.length) {
      throw new ArrayIndexOutOfBoundsException("ODPS-0730001: Column index out of bound - col index '"
                                               + idx + "' must be in range [0, "
                                               + (values.length - 1) + "]");
    }
  }

  public int size() {
    return values.length;
  }

  public boolean isNull(int idx) {
    check(idx);
    return values[idx] == null || values[idx] instanceof NullWritable;
  }

  public boolean isNull(String col) throws IOException {
    return isNull(idx(col));
  }

  public Writable get(int idx) {
    check(idx);
    return values[idx];
  }

  public Writable get(String col) throws IOException {
    return get(idx(col));
  }

  public void set(int idx, Writable value) {
    check(idx);
    values[idx] = value;
  }

  public void set(String col, Writable value) throws IOException {
    set(idx(col), value);
  }

  public void set(Writable[] values) throws IOException {
    if (values.length != this.values.length) {
      throw new IOException("ODPS-0730001: Size unmatch: " + values.length + ", expect: "
                            + this.values.length);
    }
    this.values = values;
  }

  public FieldSchema getField(int idx) {
    check(idx);
    return fields[idx];
  }

  public FieldSchema[] getFields() {
    return fields;
  }

  public Writable[] getAll() {
    return values;
  }

  public String toDelimitedString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      if (i > 0) {
        sb.append(SEPARATOR);
      }
      sb.append(isNull(i) ? NULL : values[i].toString());
    }
    return sb.toString();
  }

  public void fromDelimitedString(String text) throws IOException {
    String[] parts = text.split(String.valueOf(SEPARATOR), -1);
    if (parts.length != values.length) {
      throw new IOException("ODPS-0730001: Size unmatch: " + parts.length + ", expect: "
                            + values.length);
    }
    for (int i = 0; i < parts.length; i++) {
      values[i] = parts[i].equals(NULL) ? null : parse(parts[i], columns[i].getType());
    }
  }

  /** The row to store: each value converted to its column's type. */
  public Object[] toRow() throws IOException {
    Object[] row = new Object[values.length];
    for (int i = 0; i < values.length; i++) {
      row[i] = toStored(values[i], columns[i]);
    }
    return row;
  }

  @Override
  public String toString() {
    return toDelimitedString().replace(SEPARATOR, ',');
  }

  public static Writable toWritable(Object v, OdpsType type) {
    if (v == null) {
      return NullWritable.get();
    }
    switch (type) {
      case BIGINT:
        return new LongWritable(((Number) v).longValue());
      case INT:
        return new IntWritable(((Number) v).intValue());
      case SMALLINT:
        return new ShortWritable(((Number) v).shortValue());
      case TINYINT:
        return new ByteWritable(((Number) v).byteValue());
      case DOUBLE:
        return new DoubleWritable(((Number) v).doubleValue());
      case FLOAT:
        return new FloatWritable(((Number) v).floatValue());
      case BOOLEAN:
        return new BooleanWritable((Boolean) v);
      case DATETIME:
        return new DatetimeWritable(((Date) v).getTime());
      case DECIMAL:
        return new BigDecimalWritable((BigDecimal) v);
      case BINARY:
        return new BytesWritable(v instanceof Binary ? ((Binary) v).data() : (byte[]) v);
      default:
        return v instanceof byte[] ? new Text((byte[]) v) : new Text(v.toString());
    }
  }

  private static Writable parse(String s, OdpsType type) {
    switch (type) {
      case BIGINT:
        return new LongWritable(Long.parseLong(s));
      case INT:
        return new IntWritable(Integer.parseInt(s));
      case DOUBLE:
        return new DoubleWritable(Double.parseDouble(s));
      case BOOLEAN:
        return new BooleanWritable(Boolean.parseBoolean(s));
      case DATETIME:
        return new DatetimeWritable(Long.parseLong(s));
      case DECIMAL:
        return new BigDecimalWritable(new BigDecimal(s));
      default:
        return new Text(s);
    }
  }

  /** A Writable as the stored value of a column; a value that doesn't fit the column throws. */
  public static Object toStored(Writable w, Column c) throws IOException {
    if (w == null || w instanceof NullWritable) {
      return null;
    }
    OdpsType type = c.getType();
    Object v = w instanceof LongWritable ? (Object) ((LongWritable) w).get()
        : w instanceof IntWritable ? (Object) ((IntWritable) w).get()
        : w instanceof ShortWritable ? (Object) ((ShortWritable) w).get()
        : w instanceof ByteWritable ? (Object) ((ByteWritable) w).get()
        : w instanceof DoubleWritable ? (Object) ((DoubleWritable) w).get()
        : w instanceof FloatWritable ? (Object) ((FloatWritable) w).get()
        : w instanceof BooleanWritable ? (Object) ((BooleanWritable) w).get()
        : w instanceof DatetimeWritable ? (Object) new Date(((DatetimeWritable) w).get())
        : w instanceof BigDecimalWritable ? (Object) ((BigDecimalWritable) w).get()
        : w instanceof BytesWritable ? (Object) java.util.Arrays.copyOf(
            ((BytesWritable) w).getBytes(), ((BytesWritable) w).getLength())
        : w instanceof OutputBlobWritable ? (Object) ((OutputBlobWritable) w).getBytes()
        : w instanceof InputBlobWritable ? (Object) ((InputBlobWritable) w).getBytes()
        : w instanceof Text ? (Object) java.util.Arrays.copyOf(((Text) w).getBytes(),
                                                                ((Text) w).getLength()) : null;
    switch (type) {
      case BIGINT:
      case INT:
      case SMALLINT:
      case TINYINT:
        if (v instanceof Number && !(v instanceof Double || v instanceof Float)) {
          long l = ((Number) v).longValue();
          if (type == OdpsType.BIGINT && l == Long.MIN_VALUE) {
            return null; // the old API's NULL of a BIGINT
          }
          return type == OdpsType.BIGINT ? (Object) l : type == OdpsType.INT ? (Object) (int) l
              : type == OdpsType.SMALLINT ? (Object) (short) l : (Object) (byte) l;
        }
        break;
      case DOUBLE:
      case FLOAT:
        if (v instanceof Number) {
          return type == OdpsType.DOUBLE ? (Object) ((Number) v).doubleValue()
              : (Object) ((Number) v).floatValue();
        }
        break;
      case BOOLEAN:
      case DATETIME:
        if (v instanceof Boolean && type == OdpsType.BOOLEAN
            || v instanceof Date && type == OdpsType.DATETIME) {
          return v;
        }
        break;
      case DECIMAL:
        if (v instanceof BigDecimal) {
          return v;
        }
        if (v instanceof Number) {
          return new BigDecimal(v.toString());
        }
        break;
      case BINARY:
        if (v instanceof byte[]) {
          return new Binary((byte[]) v);
        }
        if (v instanceof String) {
          return new Binary(((String) v).getBytes(StandardCharsets.UTF_8));
        }
        break;
      default:
        if (v != null && !(v instanceof byte[])) {
          return v.toString();
        }
        if (v != null) {
          // Bytes that are not UTF-8 text are kept as they are.
          String text = new String((byte[]) v, StandardCharsets.UTF_8);
          return java.util.Arrays.equals(text.getBytes(StandardCharsets.UTF_8), (byte[]) v) ? text : v;
        }
    }
    throw new IOException("ODPS-0730001: Value of " + w.getClass().getSimpleName()
                          + " does not fit column " + c.getName() + " of type "
                          + c.getTypeInfo().getTypeName());
  }
}

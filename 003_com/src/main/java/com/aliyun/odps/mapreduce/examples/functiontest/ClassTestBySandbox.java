/*
 * Holds one row as a Writable per schema column, using the types array of per-column codes to
 * check each value before it is stored and mapIdx to turn column names into positions. Name-based
 * accessors look up the position in mapIdx and then use the index-based ones, so both paths share
 * the same bounds and type checks. Values start out null and can be written by index, by name, or
 * all at once. The row converts to and from delimited text through CommonUtils and renders as a
 * JSON array of single-entry objects.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.FieldSchema;
import com.aliyun.odps.Record;
import com.aliyun.odps.io.BooleanWritable;
import com.aliyun.odps.io.DatetimeWritable;
import com.aliyun.odps.io.DoubleWritable;
import com.aliyun.odps.io.IntWritable;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.util.CommonUtils;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassTestBySandbox implements Record {

  private FieldSchema[] cols;
  /**
   * One code per column, read by checkType: 0 is integer, 1 double, 2 boolean, 3 text and 4
   * datetime. Any other code leaves the check false, so only null values can be stored in that
   * column.
   */
  private byte[] types;
  /**
   * Maps each column name to its position; any name lookup that misses throws IOException with the
   * invalid-name message.
   */
  private Map<String, Integer> mapIdx;
  private Writable[] fields;
  private String label;

  public ClassTestBySandbox(FieldSchema[] cols, byte[] types, Map<String, Integer> mapIdx) {
    this(cols, types, mapIdx, null);
  }

  public ClassTestBySandbox(FieldSchema[] cols, byte[] types, Map<String, Integer> mapIdx, String label) {
    this.cols = cols;
    this.types = types;
    this.mapIdx = mapIdx;
    // Every slot starts as Java null, so isNull reports true for each column until it is set.
    this.fields = new Writable[cols.length];
    this.label = label;
  }

  @Override
  public int size() {
    return cols.length;
  }

  @Override
  public boolean isNull(int idx) {
    checkColIndex(idx);
    // A plain null slot and a NullWritable value both count as null.
    return fields[idx] == null || fields[idx] instanceof NullWritable;
  }

  @Override
  public boolean isNull(String col) throws IOException {
    Integer idx = mapIdx.get(col);
    if (idx == null) {
      throw new IOException("ODPS-0730001: Invalid field name: " + col);
    }
    return isNull(idx);
  }

  @Override
  public Writable get(int idx) {
    checkColIndex(idx);
    return fields[idx];
  }

  @Override
  public Writable get(String col) throws IOException {
    Integer idx = mapIdx.get(col);
    if (idx == null) {
      throw new IOException("ODPS-0730001: Invalid field name: " + col);
    }
    // Reads the array directly with the position from mapIdx instead of going through get(int).
    return fields[idx];
  }

  @Override
  public void set(int idx, Writable value) {
    checkColIndex(idx);
    checkType(idx, value);
    fields[idx] = value;
  }

  @Override
  public void set(String col, Writable value) throws IOException {
    Integer idx = mapIdx.get(col);
    if (idx == null) {
      throw new IOException("ODPS-0730001: Invalid field name: " + col);
    }
    set(idx, value);
  }

  @Override
  public void set(Writable[] values) throws IOException {
    // The length is checked before any value, so a mismatch leaves the current fields untouched.
    if (cols.length != values.length) {
      throw new IOException("ODPS-0730001: Size unmatch: " + values.length + ", expect: " + cols.length);
    }
    int idx = 0;
    for (Writable value : values) {
      // Each value is checked against the code at its own position; a bad one throws before the
      // assignment below, so no value is stored.
      checkType(idx++, value);
    }
    // Keeps the caller's array itself, not a copy, so later writes to that array change this
    // record.
    fields = values;
  }

  @Override
  public FieldSchema getField(int idx) {
    checkColIndex(idx);
    return cols[idx];
  }

  @Override
  public FieldSchema[] getFields() {
    return cols;
  }

  @Override
  public Writable[] getAll() {
    // Returns the live array; getInternalValues does the same.
    return fields;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public String toString() {
    JSONArray ja = new JSONArray();
    for (int i = 0; i < cols.length; i++) {
      JSONObject jo = new JSONObject();
      try {
        // Null slots print as the string "null", e.g. columns a=1, b unset give
        // [{"a":"1"},{"b":"null"}].
        jo.put(cols[i].name, fields[i] == null ? "null" : fields[i].toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }
      ja.put(jo);
    }
    return ja.toString();
  }

  @Override
  public String toDelimitedString() {
    // Default format: '\1' between columns and the two characters backslash-N for a null.
    return toDelimitedString('\1', "\\N");
  }

  public String toDelimitedString(char columnSeparator, String nullIndicator) {
    return CommonUtils.toDelimitedString(fields, columnSeparator, nullIndicator);
  }

  @Override
  public void fromDelimitedString(String text) throws IOException {
    fromDelimitedString(text, '\1', "\\N");
  }

  public void fromDelimitedString(String text, char columnSeparator, String nullIndicator)
      throws IOException {
    // Replaces the whole array with values parsed according to types; checkType is not applied to
    // them.
    fields = CommonUtils.fromDelimitedString(types, text, columnSeparator, nullIndicator);
  }

  public Writable[] getInternalValues() {
    return fields;
  }

  private void checkColIndex(int idx) {
    // With 3 columns, an index of 3 or -1 throws and the message gives the range [0, 2].
    if (idx >= size() || idx < 0) {
      throw new RuntimeException("ODPS-0730001: Column index out of bound - col index '" + idx + "' must be in range [0, " +
                                  (size() - 1) + "]");
    }
  }

  private void checkType(int idx, Object value) {
    // Null and NullWritable pass for every column type.
    if (value != null && ! (value instanceof NullWritable)) {
      Class valueCls = value.getClass();
      boolean valid = false;
      switch (types[idx]) {
        case 0:
          // Classes must match exactly, so subclasses are rejected; only code 0 accepts two
          // classes.
          valid = valueCls == LongWritable.class || valueCls == IntWritable.class;
          break;
        case 1:
          valid = valueCls == DoubleWritable.class;
          break;
        case 2:
          valid = valueCls == BooleanWritable.class;
          break;
        case 3:
          valid = valueCls == Text.class;
          break;
        case 4:
          valid = valueCls == DatetimeWritable.class;
          break;
      }
      if (!valid) {
        throw new RuntimeException("ODPS-0730001: Type error: " + valueCls.getName() + ", field info: idx=" + idx + ",name=" + cols[idx].name + ",type=" + cols[idx].type);
      }
    }
  }

  @Override
  public Record clone() {
      return null;
  }
}

package com.aliyun.odps.util;

import com.aliyun.odps.DataType;
import com.aliyun.odps.io.BooleanWritable;
import com.aliyun.odps.io.DatetimeWritable;
import com.aliyun.odps.io.DoubleWritable;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Field helpers of the old MapReduce API's records: empty Writables per column type code
 * ({@link DataType}), and a row as delimited text.
 */
public class CommonUtils {

  /** One empty Writable per type code; an unknown code throws. */
  public static Writable[] createFileds(byte[] types) {
    // Fields come in the order of the type codes. No codes gives an empty array.
    Writable[] fields = new Writable[types.length];
    for (int i = 0; i < types.length; i++) {
      fields[i] = createField(types[i]);
    }
    return fields;
  }

  private static Writable createField(byte type) {
    switch (type) {
      case DataType.BIGINT:
        return new LongWritable();
      case DataType.DOUBLE:
        return new DoubleWritable();
      case DataType.BOOLEAN:
        return new BooleanWritable();
      case DataType.STRING:
        return new Text();
      case DataType.DATETIME:
        return new DatetimeWritable();
      default:
        throw new IllegalArgumentException("Unknown data type: " + type);
    }
  }

  /** The fields joined by the separator, a null (or NullWritable) field as the null indicator. */
  public static String toDelimitedString(Writable[] fields, char columnSeparator,
                                         String nullIndicator) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < fields.length; i++) {
      // The separator goes only between fields: with ',' and "\N", the fields 1, null, x give
      // "1,\N,x".
      if (i > 0) {
        sb.append(columnSeparator);
      }
      // A string field whose text equals the null indicator is written the same way as null.
      // fromDelimitedString reads it back as null.
      boolean isNull = fields[i] == null || fields[i] instanceof NullWritable;
      sb.append(isNull ? nullIndicator : fields[i].toString());
    }
    return sb.toString();
  }

  /** Parses a delimited row into fields of the given types; the null indicator gives null. */
  public static Writable[] fromDelimitedString(byte[] types, String text, char columnSeparator,
                                               String nullIndicator) throws IOException {
    // Pattern.quote keeps separators such as '|' or '.' literal. Limit -1 keeps trailing empty
    // fields, so "a,," gives three parts, not one.
    String[] parts = text.split(Pattern.quote(String.valueOf(columnSeparator)), -1);
    if (parts.length != types.length) {
      throw new IOException("Column count mismatch: " + parts.length + ", expect: " + types.length);
    }
    Writable[] fields = new Writable[types.length];
    try {
      for (int i = 0; i < parts.length; i++) {
        String s = parts[i];
        // The slot stays null, not a NullWritable.
        if (s.equals(nullIndicator)) {
          continue;
        }
        switch (types[i]) {
          case DataType.BIGINT:
            fields[i] = new LongWritable(Long.parseLong(s));
            break;
          case DataType.DOUBLE:
            fields[i] = new DoubleWritable(Double.parseDouble(s));
            break;
          case DataType.BOOLEAN:
            // parseBoolean never throws: any text other than "true" (in any case) gives false.
            fields[i] = new BooleanWritable(Boolean.parseBoolean(s));
            break;
          case DataType.DATETIME:
            fields[i] = new DatetimeWritable(Long.parseLong(s));
            break;
          default:
            // This branch covers STRING. An unknown type code throws IllegalArgumentException from
            // createField, not IOException.
            fields[i] = createField(types[i]);
            ((Text) fields[i]).set(s);
        }
      }
    } catch (NumberFormatException e) {
      // The message carries the whole row, not just the field that failed.
      throw new IOException("Malformed field in: " + text, e);
    }
    return fields;
  }
}

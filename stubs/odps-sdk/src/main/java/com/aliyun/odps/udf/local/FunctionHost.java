/*
 * Local stand-in for the service's UDF runtime: creates the function class, calls
 * setup(ExecutionContext), then evaluate (UDF) or process (UDTF, forwarded rows collected) per
 * input row, or for an Aggregator newBuffer and iterate per share of the rows, merge of the
 * partial buffers and terminate, then close. Arguments, and a UDTF's forwarded rows, are checked against the class's
 * @Resolve signature ("*" any number of values, "any" any type) when it has one.
 */
package com.aliyun.odps.udf.local;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.aliyun.odps.data.Binary;
import com.aliyun.odps.data.Char;
import com.aliyun.odps.data.IntervalDayTime;
import com.aliyun.odps.data.IntervalYearMonth;
import com.aliyun.odps.data.Struct;
import com.aliyun.odps.data.Varchar;
import com.aliyun.odps.io.BigDecimalWritable;
import com.aliyun.odps.io.BooleanWritable;
import com.aliyun.odps.io.ByteWritable;
import com.aliyun.odps.io.DatetimeWritable;
import com.aliyun.odps.io.DoubleWritable;
import com.aliyun.odps.io.FloatWritable;
import com.aliyun.odps.io.IntWritable;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.ShortWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoParser;
import com.aliyun.odps.udf.Aggregator;
import com.aliyun.odps.udf.ExecutionContext;
import com.aliyun.odps.udf.UDF;
import com.aliyun.odps.udf.UDFException;
import com.aliyun.odps.udf.UDTF;
import com.aliyun.odps.udf.annotation.Resolve;
import com.aliyun.odps.udf.local.datasource.UDTFStdoutCollector;

public class FunctionHost {

  private FunctionHost() {
  }

  /** Runs a UDF over the rows; one evaluate result per row. */
  public static List<Object> runUDF(Class<? extends UDF> clazz, ExecutionContext ctx, List<Object[]> rows)
      throws UDFException {
    UDF udf = newInstance(clazz);
    List<String>[] sig = signature(clazz);
    udf.setup(ctx);
    List<Object> results = new ArrayList<>();
    for (Object[] row : rows) {
      if (sig != null) {
        check("argument", sig[0], row);
      }
      Method m = evaluateMethod(clazz, row);
      try {
        results.add(m.invoke(udf, row));
      } catch (InvocationTargetException e) {
        throw new UDFException("evaluate failed on row " + rows.indexOf(row), e.getCause());
      } catch (IllegalAccessException e) {
        throw new UDFException(e);
      }
    }
    udf.close();
    return results;
  }

  /** Runs a UDTF over the rows; the rows it forwards, from process and close, in order. */
  public static List<Object[]> runUDTF(Class<? extends UDTF> clazz, ExecutionContext ctx, List<Object[]> rows)
      throws UDFException {
    UDTF udtf = newInstance(clazz);
    List<String>[] sig = signature(clazz);
    List<Object[]> out = new ArrayList<>();
    UDTFStdoutCollector collector = new UDTFStdoutCollector(out);
    udtf.setCollector(row -> {
      if (sig != null) {
        check("output", sig[1], row);
      }
      collector.collect(row);
    });
    udtf.setup(ctx);
    for (Object[] row : rows) {
      if (sig != null) {
        check("argument", sig[0], row);
      }
      try {
        udtf.process(row);
      } catch (java.io.IOException e) {
        throw new UDFException(e);
      }
    }
    udtf.close();
    return out;
  }

  /**
   * Runs an Aggregator over one group whose rows come in shares (as on several workers): a
   * buffer per share, iterated with the share's rows as Writables, then all merged into a fresh
   * buffer; the terminate result.
   */
  public static Writable runAggregator(Class<? extends Aggregator> clazz, ExecutionContext ctx,
                                       List<List<Object[]>> shares) throws UDFException {
    Aggregator agg = newInstance(clazz);
    List<String>[] sig = signature(clazz);
    agg.setup(ctx);
    List<Writable> partials = new ArrayList<>();
    for (List<Object[]> share : shares) {
      Writable buffer = agg.newBuffer();
      for (Object[] row : share) {
        if (sig != null) {
          check("argument", sig[0], row);
        }
        Writable[] args = new Writable[row.length];
        for (int i = 0; i < row.length; i++) {
          args[i] = toWritable(row[i]);
        }
        agg.iterate(buffer, args);
      }
      partials.add(buffer);
    }
    Writable total = agg.newBuffer();
    for (Writable partial : partials) {
      agg.merge(total, partial);
    }
    Writable result = agg.terminate(total);
    agg.close();
    return result;
  }

  static Writable toWritable(Object v) throws UDFException {
    if (v == null) return null;
    if (v instanceof Long) return new LongWritable((Long) v);
    if (v instanceof Double) return new DoubleWritable((Double) v);
    if (v instanceof Boolean) return new BooleanWritable((Boolean) v);
    if (v instanceof String) return new Text((String) v);
    if (v instanceof BigDecimal) return new BigDecimalWritable((BigDecimal) v);
    if (v instanceof java.util.Date) return new DatetimeWritable(((java.util.Date) v).getTime());
    if (v instanceof Integer) return new IntWritable((Integer) v);
    if (v instanceof Short) return new ShortWritable((Short) v);
    if (v instanceof Byte) return new ByteWritable((Byte) v);
    if (v instanceof Float) return new FloatWritable((Float) v);
    if (v instanceof Writable) return (Writable) v;
    throw new UDFException("No Writable for " + v.getClass().getName());
  }

  private static <T> T newInstance(Class<T> clazz) throws UDFException {
    try {
      return clazz.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new UDFException("Cannot create " + clazz.getName(), e);
    }
  }

  /** The @Resolve signature as [argument types, output types], or null without one. */
  @SuppressWarnings("unchecked")
  static List<String>[] signature(Class<?> clazz) throws UDFException {
    Resolve resolve = clazz.getAnnotation(Resolve.class);
    if (resolve == null) {
      return null;
    }
    if (resolve.value().length != 1) {
      throw new UDFException(clazz.getName() + ": exactly one @Resolve signature expected");
    }
    String text = resolve.value()[0];
    int arrow = text.indexOf("->");
    if (arrow < 0) {
      throw new UDFException(clazz.getName() + ": invalid @Resolve signature " + text);
    }
    return new List[] {split(text.substring(0, arrow)), split(text.substring(arrow + 2))};
  }

  private static List<String> split(String types) {
    List<String> list = new ArrayList<>();
    int depth = 0;
    int start = 0;
    for (int i = 0; i <= types.length(); i++) {
      char c = i < types.length() ? types.charAt(i) : ',';
      if (c == '<' || c == '(') {
        depth++;
      } else if (c == '>' || c == ')') {
        depth--;
      } else if (c == ',' && depth == 0) {
        String t = types.substring(start, i).trim();
        if (!t.isEmpty()) {
          list.add(t);
        }
        start = i + 1;
      }
    }
    return list;
  }

  static void check(String what, List<String> types, Object[] values) throws UDFException {
    boolean varargs = types.size() == 1 && types.get(0).equals("*");
    if (!varargs && types.size() != values.length) {
      throw new UDFException(what + " count " + values.length + " does not match signature " + types);
    }
    for (int i = 0; i < values.length && !varargs; i++) {
      String type = types.get(i);
      if (values[i] != null && !type.equalsIgnoreCase("any")
          && !javaClass(TypeInfoParser.getTypeInfoFromTypeString(type)).isInstance(values[i])) {
        throw new UDFException(what + " " + i + " is " + values[i].getClass().getName()
                               + ", signature declares " + type);
      }
    }
  }

  static Class<?> javaClass(TypeInfo type) {
    switch (type.getOdpsType()) {
      case BIGINT: return Long.class;
      case INT: return Integer.class;
      case SMALLINT: return Short.class;
      case TINYINT: return Byte.class;
      case DOUBLE: return Double.class;
      case FLOAT: return Float.class;
      case BOOLEAN: return Boolean.class;
      case STRING: return String.class;
      case DECIMAL: return BigDecimal.class;
      case DATETIME: return java.util.Date.class;
      case DATE: return java.sql.Date.class;
      case TIMESTAMP: return java.sql.Timestamp.class;
      case CHAR: return Char.class;
      case VARCHAR: return Varchar.class;
      case BINARY: return Binary.class;
      case ARRAY: return List.class;
      case MAP: return Map.class;
      case STRUCT: return Struct.class;
      case INTERVAL_DAY_TIME: return IntervalDayTime.class;
      case INTERVAL_YEAR_MONTH: return IntervalYearMonth.class;
      default: return Void.class;
    }
  }

  /** The public evaluate method whose parameters take the row's values. */
  static Method evaluateMethod(Class<?> clazz, Object[] row) throws UDFException {
    for (Method m : clazz.getMethods()) {
      if (!m.getName().equals("evaluate") || Modifier.isStatic(m.getModifiers()) || m.isBridge()
          || m.getParameterCount() != row.length) {
        continue;
      }
      Class<?>[] params = m.getParameterTypes();
      boolean fits = true;
      for (int i = 0; i < row.length && fits; i++) {
        fits = row[i] == null ? !params[i].isPrimitive() : box(params[i]).isInstance(row[i]);
      }
      if (fits) {
        return m;
      }
    }
    throw new UDFException(clazz.getName() + " has no evaluate method for " + row.length + " given arguments");
  }

  private static Class<?> box(Class<?> c) {
    if (!c.isPrimitive()) {
      return c;
    }
    if (c == long.class) return Long.class;
    if (c == int.class) return Integer.class;
    if (c == double.class) return Double.class;
    if (c == boolean.class) return Boolean.class;
    if (c == float.class) return Float.class;
    if (c == short.class) return Short.class;
    if (c == byte.class) return Byte.class;
    return Character.class;
  }
}

/*
 * Turns a protobuf expression constant into a plain Java value by testing its fields in a fixed
 * order and converting the first one present, recursing into map keys and values and into struct
 * fields. convertValue is the entry for column-statistic values.
 */
package com.aliyun.odps.meta2.util;

import alsario.odps.ExpressionProtos;
import alsario.odps.pot.ColumnStats;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Java values of expression constants: numbers, strings, booleans, decimals, binaries, dates and
 * timestamps (epoch values), maps (in key order) and structs (lists of field values).
 */
public class ExpressionUtil {

  public static Comparable convertValue(ColumnStats.ColumnStat.Value value) {
    // A null value or one without a constant gives null; the result is cast to Comparable, so only
    // constants whose Java form is Comparable fit this path.
    return value == null || !value.hasConstant() ? null : (Comparable) convertConstant(value.getConstant());
  }

  public static Object convertConstant(ExpressionProtos.Constant c) {
    // The checks run in this order and the first field set wins; a constant with none of them
    // gives null.
    if (c.hasBool()) {
      return c.getBool();
    } else if (c.hasBigInt()) {
      return c.getBigInt();
    } else if (c.hasInteger()) {
      return c.getInteger();
    } else if (c.hasInt()) {
      return c.getInt();
    } else if (c.hasSmallInt()) {
      return (short) c.getSmallInt();
    } else if (c.hasTinyInt()) {
      return (byte) c.getTinyInt();
    } else if (c.hasDouble()) {
      return c.getDouble();
    } else if (c.hasFloat()) {
      return c.getFloat();
    } else if (c.hasDecimal()) {
      return new BigDecimal(c.getDecimal());
    } else if (c.hasString()) {
      return c.getString();
    } else if (c.hasChar()) {
      return c.getChar();
    } else if (c.hasVarChar()) {
      return c.getVarChar();
    } else if (c.hasBinary()) {
      return c.getBinary().toByteArray();
    } else if (c.hasDatetime()) {
      return c.getDatetime();
    } else if (c.hasDate()) {
      return c.getDate();
    } else if (c.hasIntervalYearMonth()) {
      return c.getIntervalYearMonth();
    } else if (c.hasTimestamp()) {
      // Whole seconds pass through a Timestamp to an Instant and the nanos are added afterwards: 5
      // seconds and 250 nanos give the Instant 5.000000250 s after the epoch. The result is an
      // Instant, not a Timestamp.
      return new java.sql.Timestamp(c.getTimestamp().getSeconds() * 1000L)
          .toInstant().plusNanos(c.getTimestamp().getNanos());
    } else if (c.hasMap()) {
      Map<Object, Object> map = new LinkedHashMap<>();
      ExpressionProtos.ConstantMap m = c.getMap();
      for (int i = 0; i < m.getKeysCount(); i++) {
        // A value list shorter than the key list, or an entry without a value field, maps the key
        // to null; a repeated key keeps its first position but takes the last value.
        ExpressionProtos.ConstantMap.Value v = i < m.getValuesCount() ? m.getValues(i) : null;
        map.put(convertConstant(m.getKeys(i)),
            v == null || !v.hasValue() ? null : convertConstant(v.getValue()));
      }
      return map;
    } else if (c.hasStruct()) {
      List<Object> fields = new ArrayList<>();
      for (ExpressionProtos.ConstantStruct.Field f : c.getStruct().getFieldsList()) {
        // Fields keep their order and a field without a value becomes a null entry, so positions
        // still line up with the struct's fields.
        fields.add(f.hasValue() ? convertConstant(f.getValue()) : null);
      }
      return fields;
    } else if (c.hasGlobalInfinity()) {
      return c.getGlobalInfinity();
    }
    return null;
  }
}

package com.aliyun.odps.compiler.lot;

import alsario.odps.ExpressionProtos;
import alsario.odps.pot.Pot;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

/**
 * Reading plans and writing partition values as the partition spec text shows them.
 */
public class ProtoHelper {

  public static Pot.ExecutionPlan loadExecutionPlan(InputStream input) throws IOException {
    return Pot.ExecutionPlan.parseFrom(input);
  }

  /**
   * The value of a partition key: strings as they are, numbers and booleans in decimal text,
   * null when the constant holds no value.
   */
  public static String partitionConstantToString(ExpressionProtos.Constant value) {
    // The first kind set wins. Strings come before numbers, so a constant holding both gives the
    // string.
    if (value.hasString()) {
      return value.getString();
    } else if (value.hasVarChar()) {
      return value.getVarChar();
    } else if (value.hasChar()) {
      return value.getChar();
    } else if (value.hasBigInt()) {
      return String.valueOf(value.getBigInt());
    } else if (value.hasInt()) {
      return String.valueOf(value.getInt());
    } else if (value.hasSmallInt()) {
      return String.valueOf(value.getSmallInt());
    } else if (value.hasTinyInt()) {
      return String.valueOf(value.getTinyInt());
    } else if (value.hasInteger()) {
      return String.valueOf(value.getInteger());
    } else if (value.hasBool()) {
      return String.valueOf(value.getBool());
    } else if (value.hasDecimal()) {
      // toPlainString avoids exponent form, so 1E+3 becomes "1000".
      return new BigDecimal(value.getDecimal()).toPlainString();
    } else if (value.hasDouble()) {
      // Doubles use Java's text, so 1e10 becomes "1.0E10". Dates, timestamps and binaries fall
      // through to null.
      return String.valueOf(value.getDouble());
    } else if (value.hasFloat()) {
      return String.valueOf(value.getFloat());
    }
    return null;
  }
}

package com.aliyun.odps.pl.common;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * Conversions and comparisons between script values, and small text helpers.
 */
public class Utils {

  /**
   * Implicit conversions allowed when a value is stored or compared: an untyped NULL to any type,
   * the same type, bigint to double, and string to datetime (parsed as yyyy-mm-dd hh:mi:ss).
   */
  public static boolean canConverted(DEPLValue src, DEPLValue dst) {
    String from = src.getType();
    String to = dst.getType();
    // Types are compared by reference, so every type string must be an interned constant such as
    // "bigint". An equal string built at run time would not match.
    return from == "void" || from == to
        || (from == "bigint" && to == "double")
        || (from == "string" && to == "datetime");
  }

  /**
   * Returns the value as the given type; a NULL stays NULL but takes the type. Callers check
   * canConverted first.
   */
  public static DEPLValue castTo(String type, DEPLValue value) throws DEPLException {
    if (value.isNull()) {
      // Interned so that later == checks on the type still match.
      return new DEPLValue(type.intern(), null);
    }
    if (value.getType() == type) {
      return value;
    }
    if (type == "double" && value.getType() == "bigint") {
      return new DEPLValue(value.asBigInt().doubleValue());
    }
    if (type == "datetime" && value.getType() == "string") {
      return str2DEPLValue(type, value.asString());
    }
    throw new DEPLException("ODPS-0220035: Illegal implicit type cast - cannot cast "
        + value + " from " + value.getType() + " to " + type);
  }

  /**
   * Compares two values for the relational operators: null when either side is NULL, otherwise
   * the sign of left minus right after an implicit conversion of one side to the other's type.
   */
  public static Integer compare4RelationExpr(DEPLValue left, DEPLValue right) throws DEPLException {
    if (left.isNull() || right.isNull()) {
      return null;
    }
    if (canConverted(left, right)) {
      // Left takes right's type: bigint 3 against double 2.5 compares 3.0 with 2.5.
      return castTo(right.getType(), left).compareTo(right);
    }
    if (canConverted(right, left)) {
      // For example, a string compared with a datetime is parsed as a datetime.
      return left.compareTo(castTo(left.getType(), right));
    }
    throw new DEPLException("ODPS-0220065: Illegal argument type - cannot compare " + left
        + " (" + left.getType() + ") with " + right + " (" + right.getType() + ")");
  }

  /**
   * Escapes a string for a quoted SQL literal: backslash and both quote characters get a
   * backslash.
   */
  public static String escapeString(String str) {
    // Backslashes go first; otherwise the ones added before quotes would be doubled. For example,
    // it's becomes it\'s.
    return str.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
  }

  /**
   * Makes a column delimiter usable with String.split: a number stands for that character code
   * ("1" is ^A), and the result is quoted so no character acts as a regex operator.
   */
  public static String normalizeDelimiter(String delimiter) {
    if (delimiter.matches("\\d+")) {
      delimiter = String.valueOf((char) Integer.parseInt(delimiter));
    }
    // Quoted so "|" or "." splits literally.
    return Pattern.quote(delimiter);
  }

  public static String readFile(String path, String encoding) throws IOException {
    return new String(Files.readAllBytes(Paths.get(path)), Charset.forName(encoding));
  }

  /**
   * Parses text as a value of the given type, as read back from a table or written as a literal.
   */
  public static DEPLValue str2DEPLValue(String type, String text) throws DEPLException {
    // Interned so that the == checks below match.
    type = type.intern();
    try {
      if (type == "bigint") {
        return new DEPLValue(Long.parseLong(text.trim()));
      }
      if (type == "double") {
        return new DEPLValue(Double.parseDouble(text.trim()));
      }
      if (type == "boolean") {
        // Anything but "true", in any case, gives false rather than an error.
        return new DEPLValue(Boolean.valueOf(text.trim()));
      }
      if (type == "datetime") {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        format.setLenient(false);
        return new DEPLValue(format.parse(text.trim()));
      }
      if (type == "string") {
        // Strings are kept as given, untrimmed.
        return new DEPLValue(text);
      }
    } catch (NumberFormatException e) {
      // Non-numeric text also lands here and is reported as overflow.
      throw new DEPLException("ODPS-0220015: Data overflow - cannot convert '" + text
          + "' to " + type, e);
    } catch (ParseException e) {
      throw new DEPLException("ODPS-0220025: Invalid datetime or format, expected format is "
          + "'yyyy-mm-dd hh:mi:ss' - " + e.getMessage());
    }
    throw new DEPLException("ODPS-0220009: Internal error - invalid variable type " + type);
  }
}

/*
 * Parses strings to Integer, returning null instead of throwing on bad input.
 */
package com.aliyun.odps.compiler.util;

public class NumberUtil {

  /**
   * Base-10 shorthand: "42" gives 42, while "4x" or null gives null.
   */
  public static Integer tryParseInteger(String str) {
    try {
      return Integer.parseInt(str, 10);
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  /**
   * A radix outside 2 to 36 also makes parseInt throw NumberFormatException, so null comes back;
   * ("ff", 16) gives 255.
   */
  public static Integer tryParseInteger(String str, int radix) {
    try {
      return Integer.parseInt(str, radix);
    } catch (NumberFormatException ex) {
      return null;
    }
  }


  /**
   * Private constructor keeps this static-only class from being instantiated.
   */
  private NumberUtil() {
  }
}

/*
 * Evaluates bitwise NOT, AND, OR and XOR over byte, short, int and long values, returning null
 * whenever any argument is null. Java widens byte and short operands to int, so those overloads
 * cast the result back to their own width. For example, ~(byte)5 is the int -6, which is narrowed
 * to the byte -6. The long overloads mark their parameters @NoConversion, unlike the narrower
 * overloads.
 */
package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.NoConversion;

public class BuiltInBitOperators {
  public static Byte BITNOT(Byte a) {
    if (a == null) {
      return null;
    }
    // Narrowing keeps only the low eight bits, so the result always fits the byte range.
    return (byte)~(a);
  }

  public static Short BITNOT(Short a) {
    if (a == null) {
      return null;
    }
    return (short)~(a);
  }

  public static Integer BITNOT(Integer a) {
    if (a == null) {
      return null;
    }
    return ~(a);
  }

  /**
   * Long values need no cast because ~, &, | and ^ on longs already yield a long.
   */
  public static Long BITNOT(@NoConversion Long a) {
    if (a == null) {
      return null;
    }
    return ~a;
  }

  public static Byte BITAND(Byte a, Byte b) {
    return a == null || b == null ? null : (byte)(a & b);
  }

  public static Short BITAND(Short a, Short b) {
    return a == null || b == null ? null : (short)(a & b);
  }

  public static Integer BITAND(Integer a, Integer b) {
    return a == null || b == null ? null : a & b;
  }

  public static Long BITAND(@NoConversion Long a, @NoConversion Long b) {
    return a == null || b == null ? null : a & b;
  }

  public static Byte BITOR(Byte a, Byte b) {
    return a == null || b == null ? null : (byte)(a | b);
  }

  public static Short BITOR(Short a, Short b) {
    return a == null || b == null ? null : (short)(a | b);
  }

  public static Integer BITOR(Integer a, Integer b) {
    return a == null || b == null ? null : a | b;
  }

  public static Long BITOR(@NoConversion Long a, @NoConversion Long b) {
    return a == null || b == null ? null : a | b;
  }

  public static Byte BITXOR(Byte a, Byte b) {
    return a == null || b == null ? null : (byte)(a ^ b);
  }

  public static Short BITXOR(Short a, Short b) {
    return a == null || b == null ? null : (short)(a ^ b);
  }

  public static Integer BITXOR(Integer a, Integer b) {
    return a == null || b == null ? null : a ^ b;
  }

  public static Long BITXOR(@NoConversion Long a, @NoConversion Long b) {
    return a == null || b == null ? null : a ^ b;
  }
}

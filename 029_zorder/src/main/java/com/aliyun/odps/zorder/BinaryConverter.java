/*
 * Turns values of several column types into long bit patterns scaled to a chosen width for Z-order
 * interleaving. Strings keep their leading characters, and integers shift by the gap between the
 * useful width and the target width. Floating-point values first go through flip so that their
 * patterns order as unsigned integers, and convertUsingStats subtracts a column minimum first.
 */
package com.aliyun.odps.zorder;

/**
 * Transform value to bits.
 */
public class BinaryConverter {
  public static long convert(String type, Object object, int usefulBits, int maxBits) {
    // A null value maps to zero whatever its type.
    if (object == null)
      return 0;

    if (type == "string")
      return convert((String)object, maxBits);
    else if (type == "double")
      return convert((Double)object, usefulBits, maxBits);
    else if (type == "float")
      return convert((Float)object, usefulBits, maxBits);
    else if (type == "bigint" || type == "int")
      return convert(((Number)object).longValue(), usefulBits, maxBits);
    else
      throw new RuntimeException("Should never reach here");
  }

  public static long convert(String value, int maxBits) {
    // This counts whole bytes to cover maxBits plus one more; for maxBits 20 it is 28 / 8 = 3, so
    // 24 bits are read and the final shift drops 4.
    int bytes = (maxBits + 8) / 8;

    // Pad with 0 if there is not enough characters.
    while (value.length() < bytes) {
      value += '\0';
    }

    long bits = 0L;
    char[] str = value.substring(0, bytes).toCharArray();
    for (int i = 0; i != str.length; i++) {
      bits <<= 8;
      bits |= (long)str[i];
    }

    // Shift the long right, in case the total bits are larger than maxBits.
    bits >>= (bytes * 8 - maxBits);
    return bits;
  }

  public static long convert(long value, int usefulBits, int maxBits) {
    // A narrower value moves up so its top useful bit lands at maxBits - 1: usefulBits 10 and
    // maxBits 16 shift left by 6. A wider value is cut with an arithmetic right shift.
    if (usefulBits < maxBits)
      value <<= (maxBits - usefulBits);
    else if (usefulBits > maxBits)
      value >>= (usefulBits - maxBits);

    return value;
  }

  public static long convert(double value, int usefulBits, int maxBits) {
    long bits = convert(value);
    return convert(bits, usefulBits, maxBits);
  }

  public static long convert(float value, int usefulBits, int maxBits) {
    int bits = convert(value);
    return convert(bits, usefulBits, maxBits);
  }

  public static long convert(double value) {
    return flip(Double.doubleToLongBits(value));
  }

  public static int convert(float value) {
    return flip(Float.floatToIntBits(value));
  }

  public static long flip(long bits) {
    // This sets the sign bit of non-negative patterns and inverts negative ones, so that when
    // compared as unsigned, 1.0 (0x3FF0...) becomes 0xBFF0... and sits above -1.0 (0xBFF0...),
    // which becomes 0x400F....
    if (bits >= 0)
      return bits ^ 0x8000000000000000L;
    else
      return ~bits;
  }

  public static int flip(int bits) {
    if (bits >= 0)
      return bits ^ 0x80000000;
    else
      return ~bits;
  }

  // Deduct the lower bound from value and then scale it to maxBits.
  public static long convertUsingStats(Object object, int usefulBits, int maxBits, Statistics statistics) {
    if (object == null)
      return 0;

    if (statistics.type == Statistics.Type.STRING) {
      long value = convert((String)object, maxBits);
      long min = convert((String)statistics.min, maxBits);
      return convert(value - min, maxBits, maxBits);
    } else if (statistics.type == Statistics.Type.DOUBLE) {
      // Both values are flipped to their ordered bit patterns first, and then the patterns are
      // subtracted.
      long value = convert((Double)object);
      long min = convert((Double)statistics.min);
      return convert(value - min, usefulBits, maxBits);
    } else if (statistics.type == Statistics.Type.FLOAT) {
      return convert((Float)object - (Float)statistics.min, usefulBits, maxBits);
    } else if (statistics.type == Statistics.Type.BIGINT) {
      return convert((Long)object - (Long)statistics.min, usefulBits, maxBits);
    } else if (statistics.type == Statistics.Type.INT) {
      return convert((Integer)object - (Integer)statistics.min, usefulBits, maxBits);
    } else
      throw new RuntimeException("Should never reach here");
  }

}

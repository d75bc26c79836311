package com.aliyun.odps.zorder;

/**
 * Calculate the "useful bits" for a field, which means to make the value between min and max.
 */
public class BitsCalculator {
  /**
   * This returns the bit length of max - min + 1. For example, 0..12000000 gives 24 and 0..4847
   * gives 13. A range of 0 returns 0.
   */
  public static int calculate(long min, long max) {
    long range = max - min + 1;
    int count = 0;
    // The range is taken as unsigned: bounds on both sides of zero (or far apart) overflow it.
    while (range != 0) {
      range >>>= 1;
      count += 1;
    }
    return count;
  }

  public static int calculate(int min, int max) {
    int range = max - min + 1;
    int count = 0;
    while (range != 0) {
      range >>>= 1;
      count += 1;
    }
    return count;
  }

  // Uses the order-preserving bit patterns of the bounds.
  public static int calculate(double min, double max) {
    long minBits = BinaryConverter.convert(min);
    long maxBits = BinaryConverter.convert(max);
    return calculate(minBits, maxBits);
  }

  // Uses the order-preserving bit patterns of the bounds.
  public static int calculate(float min, float max) {
    int minBits = BinaryConverter.convert(min);
    int maxBits = BinaryConverter.convert(max);
    return calculate(minBits, maxBits);
  }
}

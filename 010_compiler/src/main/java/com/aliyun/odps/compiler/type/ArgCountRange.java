/*
 * Holds the smallest and largest number of arguments a function signature accepts, found by
 * summing every parameter's own minimum and maximum count.
 */
package com.aliyun.odps.compiler.type;

import com.aliyun.odps.compiler.function.FunctionParameterInfo;
import com.aliyun.odps.compiler.function.FunctionSignature;

/**
 * How many arguments a signature takes at least and at most (Integer.MAX_VALUE: no limit).
 */
public class ArgCountRange {

  private final int minCount;
  private final int maxCount;

  public ArgCountRange(int minCount, int maxCount) {
    this.minCount = minCount;
    this.maxCount = maxCount;
  }

  public static ArgCountRange getMinMaxArgCount(FunctionSignature signature) {
    // The sums are kept in long and clamped to Integer.MAX_VALUE only at the end. For example, two
    // unbounded parameters, each with a maximum of Integer.MAX_VALUE, sum to 4294967294, which an
    // int would wrap to -2.
    long min = 0;
    long max = 0;
    for (FunctionParameterInfo p : signature.getParametersInfo().getParameters()) {
      min += p.getMinCount();
      max += p.getMaxCount();
    }
    return new ArgCountRange((int) Math.min(min, Integer.MAX_VALUE),
                             (int) Math.min(max, Integer.MAX_VALUE));
  }

  public int getMinCount() {
    return minCount;
  }

  public int getMaxCount() {
    return maxCount;
  }
}

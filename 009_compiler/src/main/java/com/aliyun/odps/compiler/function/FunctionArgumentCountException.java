/*
 * Carries the accepted range of argument counts and the actual count; checkArgumentCount creates
 * it.
 */
package com.aliyun.odps.compiler.function;

/**
 * A call with fewer or more arguments than the overload takes.
 */
public class FunctionArgumentCountException extends FunctionResolveException {

  private final int minCount;
  private final int maxCount;
  private final int actualCount;

  public FunctionArgumentCountException(int minCount, int maxCount, int actualCount) {
    // Example: min 1, max 3 and actual 5 give "expects 1..3 argument(s), got 5". A vararg max of
    // Integer.MAX_VALUE leaves the upper end blank, as in "expects 1.. argument(s)".
    super("expects " + (minCount == maxCount ? String.valueOf(minCount)
                        : minCount + ".." + (maxCount == Integer.MAX_VALUE ? "" : maxCount))
          + " argument(s), got " + actualCount);
    this.minCount = minCount;
    this.maxCount = maxCount;
    this.actualCount = actualCount;
  }

  public int getMinCount() {
    return minCount;
  }

  public int getMaxCount() {
    return maxCount;
  }

  public int getActualCount() {
    return actualCount;
  }
}

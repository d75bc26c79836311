package com.aliyun.odps.compiler.function;

/**
 * An aggregation evaluator over two arguments of types T1 and T2.
 */
public abstract class JavaAggregationEvaluator2Param<R, B, P, T1, T2>
    extends JavaAggregationEvaluator<R, B, P> {

  /**
   * Folds one row of two arguments into the buffer in place.
   */
  public abstract void iterate(B buffer, T1 p1, T2 p2);
}

package com.aliyun.odps.compiler.function;

/**
 * An aggregation evaluator over one argument of type T.
 */
public abstract class JavaAggregationEvaluator1Param<R, B, P, T>
    extends JavaAggregationEvaluator<R, B, P> {

  /**
   * Folds one row into the buffer in place.
   */
  public abstract void iterate(B buffer, T p);
}

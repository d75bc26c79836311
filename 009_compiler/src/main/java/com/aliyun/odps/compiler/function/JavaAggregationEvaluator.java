package com.aliyun.odps.compiler.function;

/**
 * Evaluates an aggregation over a buffer B: iterate (declared by subclasses, one per argument
 * shape) folds a row into the buffer, terminatePartial gives the partial result P passed between
 * stages, merge folds a partial into a buffer and terminate gives the result R.
 */
public abstract class JavaAggregationEvaluator<R, B, P> {

  public abstract P terminatePartial(B buffer);

  /**
   * Changes the buffer in place, since nothing is returned.
   */
  public abstract void merge(B buffer, P partial);

  public abstract R terminate(B buffer);
}

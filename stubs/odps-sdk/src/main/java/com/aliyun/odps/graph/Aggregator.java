/*
 * Stand-in for the service SDK's graph aggregator. Per superstep each worker starts from
 * createInitialValue and aggregates the items its vertices give; the workers' values are merged
 * and terminate sees the result (true ends the job). createStartupValue gives the value seen as
 * last aggregated value in superstep 0.
 */
package com.aliyun.odps.graph;

import java.io.IOException;

import com.aliyun.odps.io.Writable;

public abstract class Aggregator<VALUE extends Writable> {

  public VALUE createStartupValue(WorkerContext context) throws IOException {
    return null;
  }

  public abstract VALUE createInitialValue(WorkerContext context) throws IOException;

  public abstract void aggregate(VALUE value, Object item) throws IOException;

  public abstract void merge(VALUE value, VALUE partial) throws IOException;

  public abstract boolean terminate(WorkerContext context, VALUE value) throws IOException;
}

/* Stand-in for the service SDK's simple aggregator: partial values merge as items do, and it never ends the job. */
package com.aliyun.odps.graph;

import java.io.IOException;

import com.aliyun.odps.io.Writable;

public abstract class BasicAggregator<VALUE extends Writable> extends Aggregator<VALUE> {

  @Override
  public void merge(VALUE value, VALUE partial) throws IOException {
    aggregate(value, partial);
  }

  @Override
  public boolean terminate(WorkerContext context, VALUE value) throws IOException {
    return false;
  }
}

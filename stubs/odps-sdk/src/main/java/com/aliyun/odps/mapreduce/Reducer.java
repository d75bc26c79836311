/* Stand-in for the old MapReduce API's Reducer: setup, reduce per key group, cleanup. */
package com.aliyun.odps.mapreduce;

import java.io.IOException;

public class Reducer<KEYIN, VALUEIN> {

  protected void setup(ReduceContext<KEYIN, VALUEIN> context)
      throws IOException, InterruptedException {
  }

  protected void reduce(KEYIN key, Iterable<VALUEIN> values, ReduceContext<KEYIN, VALUEIN> context)
      throws IOException, InterruptedException {
  }

  protected void cleanup(ReduceContext<KEYIN, VALUEIN> context)
      throws IOException, InterruptedException {
  }

  public void run(ReduceContext<KEYIN, VALUEIN> context) throws IOException, InterruptedException {
    setup(context);
    while (context.nextKey()) {
      reduce(context.getCurrentKey(), context.getValues(), context);
    }
    cleanup(context);
  }
}

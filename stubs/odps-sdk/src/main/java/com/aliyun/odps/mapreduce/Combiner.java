/* Stand-in for the old MapReduce API's Combiner: merges one map task's values per key before the shuffle. */
package com.aliyun.odps.mapreduce;

import java.io.IOException;

public class Combiner<KEY, VALUE> {

  protected void setup(CombineContext<KEY, VALUE> context)
      throws IOException, InterruptedException {
  }

  protected void combine(KEY key, Iterable<VALUE> values, CombineContext<KEY, VALUE> context)
      throws IOException, InterruptedException {
    for (VALUE v : values) {
      context.write(key, v);
    }
  }

  protected void cleanup(CombineContext<KEY, VALUE> context)
      throws IOException, InterruptedException {
  }

  public void run(CombineContext<KEY, VALUE> context) throws IOException, InterruptedException {
    setup(context);
    while (context.nextKey()) {
      combine(context.getCurrentKey(), context.getValues(), context);
    }
    cleanup(context);
  }
}

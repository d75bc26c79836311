/* Stand-in for the old MapReduce API's combine context: the combined map output of one map task. */
package com.aliyun.odps.mapreduce;

import java.io.IOException;

public interface CombineContext<KEY, VALUE> extends TaskAttemptContext {

  boolean nextKey() throws IOException;

  KEY getCurrentKey();

  Iterable<VALUE> getValues();

  void write(KEY key, VALUE value) throws IOException;
}

/* Stand-in for the old MapReduce API's reduce task context: the key groups and the output records. */
package com.aliyun.odps.mapreduce;

import java.io.IOException;

import com.aliyun.odps.Record;

public interface ReduceContext<KEYIN, VALUEIN> extends TaskAttemptContext {

  boolean nextKey() throws IOException;

  KEYIN getCurrentKey();

  Iterable<VALUEIN> getValues();
}

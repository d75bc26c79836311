/*
 * Base for code that reads input records one at a time and makes vertex and edge requests through
 * the LoadContext.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.WritableRecord;

import java.io.IOException;

public abstract class LoadUDF {
  public void setup(LoadContext loadContext) throws IOException {

  }

  public abstract void process(LongWritable row, WritableRecord record, LoadContext loadContext)
      throws IOException;
}

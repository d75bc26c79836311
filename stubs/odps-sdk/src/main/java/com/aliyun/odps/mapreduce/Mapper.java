/* Stand-in for the old MapReduce API's Mapper: setup, map per input record, cleanup. */
package com.aliyun.odps.mapreduce;

import java.io.IOException;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;

public class Mapper<KEYOUT, VALUEOUT> {

  protected void setup(MapContext<KEYOUT, VALUEOUT> context)
      throws IOException, InterruptedException {
  }

  /** Called once per record; the default passes the record on to a map-only job's output. */
  protected void map(LongWritable key, Record value, MapContext<KEYOUT, VALUEOUT> context)
      throws IOException, InterruptedException {
    context.write(value);
  }

  protected void cleanup(MapContext<KEYOUT, VALUEOUT> context)
      throws IOException, InterruptedException {
  }

  public void run(MapContext<KEYOUT, VALUEOUT> context) throws IOException, InterruptedException {
    setup(context);
    while (context.nextRecord()) {
      map(context.getCurrentRecordNum(), context.getCurrentRecord(), context);
    }
    cleanup(context);
  }
}

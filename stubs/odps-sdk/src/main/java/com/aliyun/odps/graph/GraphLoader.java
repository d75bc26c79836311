/*
 * Stand-in for the service SDK's graph loader: set up per worker and input, then called per
 * input record. Loaders of the record API override load with a Record, those of the newer one
 * with a WritableRecord; the host calls the latter, which hands on to the former.
 */
package com.aliyun.odps.graph;

import java.io.IOException;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableComparable;
import com.aliyun.odps.io.WritableRecord;

public abstract class GraphLoader<I extends WritableComparable, V extends Writable, E extends Writable, M extends Writable> {

  public void setup(Configuration conf, int workerId, TableInfo tableInfo) throws IOException {
  }

  public void load(LongWritable recordNum, Record record, MutationContext<I, V, E, M> context)
      throws IOException {
  }

  public void load(LongWritable recordNum, WritableRecord record,
                   MutationContext<I, V, E, M> context) throws IOException {
    load(recordNum, (Record) record, context);
  }
}

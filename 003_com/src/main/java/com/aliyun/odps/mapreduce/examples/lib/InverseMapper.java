package com.aliyun.odps.mapreduce.examples.lib;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

/** Swaps a (key, value) row of two columns: emits the second column as key, the first as value. */
public class InverseMapper<K, V> extends Mapper<K, V> {

  @SuppressWarnings("unchecked")
  @Override
  protected void map(LongWritable key, Record value, MapContext<K, V> context) throws IOException {
    // The casts are unchecked, so columns 1 and 0 must hold the job's key and value types. The
    // record number key is not used.
    context.write((K) value.get(1), (V) value.get(0));
  }
}

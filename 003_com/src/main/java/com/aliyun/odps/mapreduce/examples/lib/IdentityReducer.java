/*
 * Writes each value as its own row, so a key with three values gives three rows.
 */
package com.aliyun.odps.mapreduce.examples.lib;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;

/** Writes every value of a key as an output row (key, value). */
public class IdentityReducer<K, V> extends Reducer<K, V> {

  private Record result;

  @Override
  protected void setup(ReduceContext<K, V> context) throws IOException {
    // The one record is reused for every write, and each row overwrites both columns before it is
    // written.
    result = context.createOutputRecord();
  }

  @Override
  protected void reduce(K key, Iterable<V> values, ReduceContext<K, V> context)
      throws IOException {
    for (V value : values) {
      // The casts need keys and values to be Writable at run time; anything else throws
      // ClassCastException.
      result.set(0, (Writable) key);
      result.set(1, (Writable) value);
      context.write(result);
    }
  }
}

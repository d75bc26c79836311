/* Stand-in for the service SDK's LongWritable: a bigint value as a Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LongWritable implements WritableComparable<LongWritable> {

  private long value;

  public LongWritable() {
  }

  public LongWritable(long value) {
    this.value = value;
  }

  public void set(long value) {
    this.value = value;
  }

  public long get() {
    return value;
  }

  public void write(DataOutput out) throws IOException {
    out.writeLong(value);
  }

  public void readFields(DataInput in) throws IOException {
    value = in.readLong();
  }

  public int compareTo(LongWritable o) {
    return Long.compare(value, o.value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LongWritable && ((LongWritable) o).value == value;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(value);
  }

  /** Orders LongWritables from the largest to the smallest. */
  public static class DecreasingComparator extends WritableComparator {
    public DecreasingComparator() {
      super(LongWritable.class);
    }

    @Override
    public int compare(WritableComparable a, WritableComparable b) {
      return -super.compare(a, b);
    }
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}

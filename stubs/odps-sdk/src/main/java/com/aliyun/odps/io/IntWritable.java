/* Stand-in for the service SDK's IntWritable: an int value as a Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class IntWritable implements WritableComparable<IntWritable> {

  private int value;

  public IntWritable() {
  }

  public IntWritable(int value) {
    this.value = value;
  }

  public void set(int value) {
    this.value = value;
  }

  public int get() {
    return value;
  }

  public void write(DataOutput out) throws IOException {
    out.writeInt(value);
  }

  public void readFields(DataInput in) throws IOException {
    value = in.readInt();
  }

  public int compareTo(IntWritable o) {
    return Integer.compare(value, o.value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof IntWritable && ((IntWritable) o).value == value;
  }

  @Override
  public int hashCode() {
    return Integer.hashCode(value);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}

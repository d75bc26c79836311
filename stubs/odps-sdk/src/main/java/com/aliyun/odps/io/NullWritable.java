/* Stand-in for the service SDK's NullWritable: the single empty value (a null column). */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;

public class NullWritable implements WritableComparable<NullWritable> {

  private static final NullWritable THIS = new NullWritable();

  private NullWritable() {
  }

  public static NullWritable get() {
    return THIS;
  }

  public void write(DataOutput out) {
  }

  public void readFields(DataInput in) {
  }

  public int compareTo(NullWritable o) {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof NullWritable;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  @Override
  public String toString() {
    return "(null)";
  }
}

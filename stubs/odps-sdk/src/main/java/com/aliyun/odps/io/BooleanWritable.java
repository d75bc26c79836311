/* Stand-in for the service SDK's BooleanWritable: a boolean value as a Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class BooleanWritable implements WritableComparable<BooleanWritable> {

  private boolean value;

  public BooleanWritable() {
  }

  public BooleanWritable(boolean value) {
    this.value = value;
  }

  public void set(boolean value) {
    this.value = value;
  }

  public boolean get() {
    return value;
  }

  public void write(DataOutput out) throws IOException {
    out.writeBoolean(value);
  }

  public void readFields(DataInput in) throws IOException {
    value = in.readBoolean();
  }

  public int compareTo(BooleanWritable o) {
    return Boolean.compare(value, o.value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof BooleanWritable && ((BooleanWritable) o).value == value;
  }

  @Override
  public int hashCode() {
    return Boolean.hashCode(value);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}

/* Stand-in for the service SDK's DoubleWritable: a double value as a Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DoubleWritable implements WritableComparable<DoubleWritable> {

  private double value;

  public DoubleWritable() {
  }

  public DoubleWritable(double value) {
    this.value = value;
  }

  public void set(double value) {
    this.value = value;
  }

  public double get() {
    return value;
  }

  public void write(DataOutput out) throws IOException {
    out.writeDouble(value);
  }

  public void readFields(DataInput in) throws IOException {
    value = in.readDouble();
  }

  public int compareTo(DoubleWritable o) {
    return Double.compare(value, o.value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DoubleWritable && ((DoubleWritable) o).value == value;
  }

  @Override
  public int hashCode() {
    return Double.hashCode(value);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}

/* Stand-in for the service SDK's FloatWritable: a float value as a Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FloatWritable implements WritableComparable<FloatWritable> {

  private float value;

  public FloatWritable() {
  }

  public FloatWritable(float value) {
    this.value = value;
  }

  public void set(float value) {
    this.value = value;
  }

  public float get() {
    return value;
  }

  public void write(DataOutput out) throws IOException {
    out.writeFloat(value);
  }

  public void readFields(DataInput in) throws IOException {
    value = in.readFloat();
  }

  public int compareTo(FloatWritable o) {
    return Float.compare(value, o.value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FloatWritable && ((FloatWritable) o).value == value;
  }

  @Override
  public int hashCode() {
    return Float.hashCode(value);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}

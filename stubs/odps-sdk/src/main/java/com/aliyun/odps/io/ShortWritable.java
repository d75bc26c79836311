/* Stand-in for the service SDK's ShortWritable: a smallint value as a Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ShortWritable implements WritableComparable<ShortWritable> {

  private short value;

  public ShortWritable() {
  }

  public ShortWritable(short value) {
    this.value = value;
  }

  public void set(short value) {
    this.value = value;
  }

  public short get() {
    return value;
  }

  public void write(DataOutput out) throws IOException {
    out.writeShort(value);
  }

  public void readFields(DataInput in) throws IOException {
    value = in.readShort();
  }

  public int compareTo(ShortWritable o) {
    return Short.compare(value, o.value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ShortWritable && ((ShortWritable) o).value == value;
  }

  @Override
  public int hashCode() {
    return Short.hashCode(value);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}

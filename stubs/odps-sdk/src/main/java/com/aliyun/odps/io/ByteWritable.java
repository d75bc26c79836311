/* Stand-in for the service SDK's ByteWritable: a tinyint value as a Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ByteWritable implements WritableComparable<ByteWritable> {

  private byte value;

  public ByteWritable() {
  }

  public ByteWritable(byte value) {
    this.value = value;
  }

  public void set(byte value) {
    this.value = value;
  }

  public byte get() {
    return value;
  }

  public void write(DataOutput out) throws IOException {
    out.writeByte(value);
  }

  public void readFields(DataInput in) throws IOException {
    value = in.readByte();
  }

  public int compareTo(ByteWritable o) {
    return Byte.compare(value, o.value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ByteWritable && ((ByteWritable) o).value == value;
  }

  @Override
  public int hashCode() {
    return Byte.hashCode(value);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}

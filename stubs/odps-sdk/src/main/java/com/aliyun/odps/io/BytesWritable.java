/* Stand-in for the service SDK's BytesWritable: a byte sequence as a Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class BytesWritable implements WritableComparable<BytesWritable> {

  private byte[] bytes = new byte[0];
  private int size;

  public BytesWritable() {
  }

  public BytesWritable(byte[] bytes) {
    this.bytes = bytes;
    this.size = bytes.length;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public int getLength() {
    return size;
  }

  /**
   * Unlike the SDK class, whose buffer can outgrow getLength, this stub keeps getBytes exactly
   * getLength long.
   */
  public void set(byte[] b, int offset, int length) {
    bytes = Arrays.copyOfRange(b, offset, offset + length);
    size = length;
  }

  public void write(DataOutput out) throws IOException {
    out.writeInt(size);
    out.write(bytes, 0, size);
  }

  public void readFields(DataInput in) throws IOException {
    size = in.readInt();
    bytes = new byte[size];
    in.readFully(bytes);
  }

  public int compareTo(BytesWritable o) {
    return WritableComparator.compareBytes(bytes, 0, size, o.bytes, 0, o.size);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof BytesWritable && compareTo((BytesWritable) o) == 0;
  }

  @Override
  public int hashCode() {
    return WritableComparator.hashBytes(bytes, 0, size);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < size; i++) {
      sb.append(i == 0 ? "" : " ").append(String.format("%02x", bytes[i] & 0xff));
    }
    return sb.toString();
  }
}

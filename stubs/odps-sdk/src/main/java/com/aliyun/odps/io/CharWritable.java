/* Stand-in for the service SDK's CharWritable: a char(n) value as a Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.aliyun.odps.data.Char;

public class CharWritable implements Writable {

  private Char value;

  public CharWritable() {
  }

  public CharWritable(Char value) {
    this.value = value;
  }

  public Char get() {
    return value;
  }

  public void set(Char value) {
    this.value = value;
  }

  public void write(DataOutput out) throws IOException {
    out.writeUTF(value.getValue());
  }

  public void readFields(DataInput in) throws IOException {
    value = new Char(in.readUTF());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CharWritable && java.util.Objects.equals(value, ((CharWritable) o).value);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hashCode(value);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}

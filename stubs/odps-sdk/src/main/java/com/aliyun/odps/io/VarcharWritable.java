/* Stand-in for the service SDK's VarcharWritable: a varchar(n) value as a Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.aliyun.odps.data.Varchar;

public class VarcharWritable implements Writable {

  private Varchar value;

  public VarcharWritable() {
  }

  public VarcharWritable(Varchar value) {
    this.value = value;
  }

  public Varchar get() {
    return value;
  }

  public void set(Varchar value) {
    this.value = value;
  }

  public void write(DataOutput out) throws IOException {
    out.writeUTF(value.getValue());
  }

  public void readFields(DataInput in) throws IOException {
    value = new Varchar(in.readUTF());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VarcharWritable && java.util.Objects.equals(value, ((VarcharWritable) o).value);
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

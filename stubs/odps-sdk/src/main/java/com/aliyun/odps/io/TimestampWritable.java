/* Stand-in for the service SDK's TimestampWritable: a timestamp value (java.sql.Timestamp) as a Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.Timestamp;

public class TimestampWritable implements Writable {

  private Timestamp value;

  public TimestampWritable() {
  }

  public TimestampWritable(Timestamp value) {
    this.value = value;
  }

  public Timestamp get() {
    return value;
  }

  public void set(Timestamp value) {
    this.value = value;
  }

  public void write(DataOutput out) throws IOException {
    out.writeLong(value.getTime());
    out.writeInt(value.getNanos());
  }

  public void readFields(DataInput in) throws IOException {
    value = new Timestamp(in.readLong());
    value.setNanos(in.readInt());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TimestampWritable && java.util.Objects.equals(value, ((TimestampWritable) o).value);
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

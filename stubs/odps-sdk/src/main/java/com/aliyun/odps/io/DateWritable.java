/* Stand-in for the service SDK's DateWritable: a date value (java.sql.Date) as a Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.Date;

public class DateWritable implements Writable {

  private Date value;

  public DateWritable() {
  }

  public DateWritable(Date value) {
    this.value = value;
  }

  public Date get() {
    return value;
  }

  public void set(Date value) {
    this.value = value;
  }

  public void write(DataOutput out) throws IOException {
    out.writeLong(value.getTime());
  }

  public void readFields(DataInput in) throws IOException {
    value = new Date(in.readLong());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DateWritable && java.util.Objects.equals(value, ((DateWritable) o).value);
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

/* Stand-in for the service SDK's DatetimeWritable: a datetime (milliseconds since the epoch) value as a Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DatetimeWritable implements WritableComparable<DatetimeWritable> {

  private long value;

  public DatetimeWritable() {
  }

  public DatetimeWritable(long value) {
    this.value = value;
  }

  public void set(long value) {
    this.value = value;
  }

  public long get() {
    return value;
  }

  public java.util.Date getDatetime() {
    return new java.util.Date(value);
  }

  public void write(DataOutput out) throws IOException {
    out.writeLong(value);
  }

  public void readFields(DataInput in) throws IOException {
    value = in.readLong();
  }

  public int compareTo(DatetimeWritable o) {
    return Long.compare(value, o.value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DatetimeWritable && ((DatetimeWritable) o).value == value;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(value);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}

/* Stand-in for the service SDK's IntervalDayTimeWritable: an interval_day_time value as a Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.aliyun.odps.data.IntervalDayTime;

public class IntervalDayTimeWritable implements Writable {

  private IntervalDayTime value;

  public IntervalDayTimeWritable() {
  }

  public IntervalDayTimeWritable(IntervalDayTime value) {
    this.value = value;
  }

  public IntervalDayTime get() {
    return value;
  }

  public void set(IntervalDayTime value) {
    this.value = value;
  }

  public void write(DataOutput out) throws IOException {
    out.writeLong(value.getTotalSeconds());
    out.writeInt(value.getNanos());
  }

  public void readFields(DataInput in) throws IOException {
    value = new IntervalDayTime(in.readLong(), in.readInt());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof IntervalDayTimeWritable && java.util.Objects.equals(value, ((IntervalDayTimeWritable) o).value);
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

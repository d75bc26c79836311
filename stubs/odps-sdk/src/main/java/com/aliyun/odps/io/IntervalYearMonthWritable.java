/* Stand-in for the service SDK's IntervalYearMonthWritable: an interval_year_month value as a Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.aliyun.odps.data.IntervalYearMonth;

public class IntervalYearMonthWritable implements Writable {

  private IntervalYearMonth value;

  public IntervalYearMonthWritable() {
  }

  public IntervalYearMonthWritable(IntervalYearMonth value) {
    this.value = value;
  }

  public IntervalYearMonth get() {
    return value;
  }

  public void set(IntervalYearMonth value) {
    this.value = value;
  }

  public void write(DataOutput out) throws IOException {
    out.writeInt(value.getTotalMonths());
  }

  public void readFields(DataInput in) throws IOException {
    value = new IntervalYearMonth(in.readInt());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof IntervalYearMonthWritable && java.util.Objects.equals(value, ((IntervalYearMonthWritable) o).value);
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

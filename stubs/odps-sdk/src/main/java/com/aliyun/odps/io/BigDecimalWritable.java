/* Stand-in for the service SDK's BigDecimalWritable: a decimal value as a Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;

public class BigDecimalWritable implements WritableComparable<BigDecimalWritable> {

  private BigDecimal value = BigDecimal.ZERO;

  public BigDecimalWritable() {
  }

  public BigDecimalWritable(BigDecimal value) {
    this.value = value;
  }

  public BigDecimal get() {
    return value;
  }

  public void set(BigDecimal value) {
    this.value = value;
  }

  public void write(DataOutput out) throws IOException {
    out.writeUTF(value.toString());
  }

  public void readFields(DataInput in) throws IOException {
    value = new BigDecimal(in.readUTF());
  }

  public int compareTo(BigDecimalWritable o) {
    return value.compareTo(o.value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof BigDecimalWritable && compareTo((BigDecimalWritable) o) == 0;
  }

  @Override
  public int hashCode() {
    return value.stripTrailingZeros().hashCode();
  }

  @Override
  public String toString() {
    return value.toString();
  }
}

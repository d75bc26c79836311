/* Stand-in for the service SDK's ArrayWritable: an array of Writables of one class. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;

public class ArrayWritable implements Writable {

  private Class<? extends Writable> valueClass;
  private Writable[] values;

  public ArrayWritable(Class<? extends Writable> valueClass) {
    this.valueClass = valueClass;
  }

  public ArrayWritable(Class<? extends Writable> valueClass, Writable[] values) {
    this.valueClass = valueClass;
    this.values = values;
  }

  public Class<? extends Writable> getValueClass() {
    return valueClass;
  }

  public void set(Writable[] values) {
    this.values = values;
  }

  public Writable[] get() {
    return values;
  }

  public Object toArray() {
    Object result = Array.newInstance(valueClass, values.length);
    for (int i = 0; i < values.length; i++) {
      Array.set(result, i, values[i]);
    }
    return result;
  }

  public String[] toStrings() {
    String[] s = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      s[i] = String.valueOf(values[i]);
    }
    return s;
  }

  public void write(DataOutput out) throws IOException {
    out.writeInt(values.length);
    for (Writable w : values) {
      w.write(out);
    }
  }

  public void readFields(DataInput in) throws IOException {
    values = new Writable[in.readInt()];
    for (int i = 0; i < values.length; i++) {
      values[i] = WritableUtils.newInstance(valueClass);
      values[i].readFields(in);
    }
  }

  @Override
  public String toString() {
    return Arrays.toString(values);
  }
}

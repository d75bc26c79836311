/* Stand-in for the service SDK's StructWritable: the field values of a struct, as Writables. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StructWritable implements Writable {

  private List<Writable> values = new ArrayList<>();

  public StructWritable() {
  }

  public StructWritable(List<Writable> values) {
    this.values = values;
  }

  public List<Writable> get() {
    return values;
  }

  public void set(List<Writable> values) {
    this.values = values;
  }

  public void write(DataOutput out) throws IOException {
    out.writeInt(values.size());
    for (Writable w : values) {
      WritableUtils.writeTyped(out, w);
    }
  }

  public void readFields(DataInput in) throws IOException {
    int n = in.readInt();
    values = new ArrayList<>(n);
    for (int i = 0; i < n; i++) {
      values.add(WritableUtils.readTyped(in));
    }
  }

  @Override
  public String toString() {
    return values.toString();
  }
}

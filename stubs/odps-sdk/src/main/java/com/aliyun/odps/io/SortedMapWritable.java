/* Stand-in for the service SDK's SortedMapWritable: a sorted map from WritableComparable to Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class SortedMapWritable extends TreeMap<WritableComparable, Writable> implements Writable {

  public SortedMapWritable() {
  }

  public SortedMapWritable(SortedMapWritable other) {
    super(other);
  }

  public void write(DataOutput out) throws IOException {
    out.writeInt(size());
    for (Map.Entry<WritableComparable, Writable> e : entrySet()) {
      WritableUtils.writeTyped(out, e.getKey());
      WritableUtils.writeTyped(out, e.getValue());
    }
  }

  public void readFields(DataInput in) throws IOException {
    clear();
    int n = in.readInt();
    for (int i = 0; i < n; i++) {
      put((WritableComparable) WritableUtils.readTyped(in), WritableUtils.readTyped(in));
    }
  }
}

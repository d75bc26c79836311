/* Stand-in for the service SDK's MapWritable: a map from Writable to Writable, itself a Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MapWritable extends HashMap<Writable, Writable> implements Writable {

  public MapWritable() {
  }

  public MapWritable(MapWritable other) {
    super(other);
  }

  public void write(DataOutput out) throws IOException {
    out.writeInt(size());
    for (Map.Entry<Writable, Writable> e : entrySet()) {
      WritableUtils.writeTyped(out, e.getKey());
      WritableUtils.writeTyped(out, e.getValue());
    }
  }

  public void readFields(DataInput in) throws IOException {
    clear();
    int n = in.readInt();
    for (int i = 0; i < n; i++) {
      put(WritableUtils.readTyped(in), WritableUtils.readTyped(in));
    }
  }
}

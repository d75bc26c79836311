/* Stand-in for the old MapReduce API's blob value of an input record, read as a stream. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InputBlobWritable implements Writable {

  private byte[] data = new byte[0];

  public InputBlobWritable() {
  }

  public InputBlobWritable(byte[] data) {
    this.data = data;
  }

  public long getLength() {
    return data.length;
  }

  public BlobDataInputStream getInputStream() {
    return new BlobDataInputStream(data);
  }

  public byte[] getBytes() {
    return data;
  }

  public void write(DataOutput out) throws IOException {
    out.writeInt(data.length);
    out.write(data);
  }

  public void readFields(DataInput in) throws IOException {
    data = new byte[in.readInt()];
    in.readFully(data);
  }
}

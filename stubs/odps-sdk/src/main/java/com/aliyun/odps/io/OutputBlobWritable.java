/* Stand-in for the old MapReduce API's blob value of an output record, written as a stream. */
package com.aliyun.odps.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class OutputBlobWritable implements Writable {

  private ByteArrayOutputStream data = new ByteArrayOutputStream();

  /** A stream for the next blob; what it wrote replaces the previous one. */
  public BufferedOutputStream getOutputStream() {
    data = new ByteArrayOutputStream();
    return new BufferedOutputStream(data);
  }

  public byte[] getBytes() {
    return data.toByteArray();
  }

  public void write(DataOutput out) throws IOException {
    byte[] b = getBytes();
    out.writeInt(b.length);
    out.write(b);
  }

  public void readFields(DataInput in) throws IOException {
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    data = new ByteArrayOutputStream();
    data.write(b);
  }
}

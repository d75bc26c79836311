/*
 * A message holding exactly one Writable, kept in slot 0 of a one-slot Tuple.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.Writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class Message implements Writable {

  private Tuple message;
  public Message() {
    message = new Tuple(1);
  }

  public Writable get() {
    return message.get(0);
  }

  public void set(Writable value) throws IOException {
    message.set(0, value);
  }

  /**
   * Serialization goes straight to the Tuple, so the wire form is the tuple's own, and readFields
   * reads back into that same tuple.
   */
  @Override
  public void write(DataOutput dataOutput) throws IOException {
    message.write(dataOutput);
  }

  @Override
  public void readFields(DataInput dataInput) throws IOException {
    message.readFields(dataInput);
  }
}

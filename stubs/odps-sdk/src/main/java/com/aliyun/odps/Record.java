/* Stand-in for the old MapReduce API's Record: one table row of Writable values (LongWritable, Text...). */
package com.aliyun.odps;

import java.io.IOException;

import com.aliyun.odps.io.Writable;

public interface Record {

  int size();

  boolean isNull(int idx);

  boolean isNull(String col) throws IOException;

  Writable get(int idx);

  Writable get(String col) throws IOException;

  void set(int idx, Writable value);

  void set(String col, Writable value) throws IOException;

  void set(Writable[] values) throws IOException;

  FieldSchema getField(int idx);

  FieldSchema[] getFields();

  Writable[] getAll();

  String toDelimitedString();

  void fromDelimitedString(String text) throws IOException;
}

/* Stand-in for the old MapReduce API's Serializer: writes values of one class to a stream. */
package com.aliyun.odps.io.serializer;

import java.io.IOException;
import java.io.OutputStream;

public interface Serializer<T> {

  void open(OutputStream out) throws IOException;

  void serialize(T t) throws IOException;

  void close() throws IOException;
}
